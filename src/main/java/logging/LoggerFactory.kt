package logging

import org.apache.log4j.Logger

object LoggerFactory {

    @JvmStatic
    fun getLogger(cls: Class<*>): Logger2 = Logger2(Logger.getLogger(cls))
}
