/*
 * Holds shared registration state in one process-wide object: the form description, the values
 * entered under a random request id, and the current error list.
 */
package rhen.taxiandroid.register

import java.util.Random
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription

object RegisterDataHolder {

    lateinit var registerInterfaceDescription: RegisterInterfaceDescription
    var registerData: RegisterData = RegisterData(getGeneratedString(), ArrayList<ElementData>())
    var errors: List<RegisterError> = ArrayList()

    private fun getGeneratedString(): String {
        val random = Random()
        val sb = StringBuilder(30)
        for (i in 0 until 30) {
            if (random.nextBoolean()) {
                // nextFloat is in [0,1), so the offset is 0..25, giving 'a'..'z'; a coin flip
                // makes each of the 30 characters a letter or a digit.
                sb.append('a' + (random.nextFloat()*26).toInt())
            } else {
                sb.append(random.nextInt(10))
            }
        }
        return sb.toString()
    }

    /**
     * Drops the entered values only; requestId stays the same.
     */
    fun clean(){
        registerData.elements.clear()
    }
}
