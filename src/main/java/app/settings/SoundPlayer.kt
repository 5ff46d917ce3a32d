/*
 * Plays voice and signal sound files from a data directory through a pool of up to 50 MediaPlayer
 * instances, and speaks a trip cost as a chain of word files. Each request resolves a file, takes
 * the first free pool slot, starts playback and frees the slot again when playback completes. One
 * lock guards the pool. announceCost holds that lock for a whole announcement, and each part waits
 * for the one before it, so sounds requested by other threads wait until the announcement ends.
 * The current siren player is kept so stopSiren can end it.
 */
package app.settings

import android.media.AudioManager
import android.media.MediaPlayer
import currency.Currency
import currency.CurrencyLocaleFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.TaxometrSounds
import java.io.File
import java.math.BigDecimal

/**
 * Воспроизведение звуков озвучки
 */
class SoundPlayer(private val pathToData: String) {

    private val logger: Logger = LoggerFactory.getLogger(SoundPlayer::class.java)
    /**
     * Pool of 50 slots, filled with nulls on the first playSound call. A null slot is free, and a
     * slot is set only after its player has started.
     */
    private val players = ArrayList<MediaPlayer?>()
    /**
     * Guards the pool. announceCost holds it across a whole announcement, and because JVM monitors
     * are reentrant, its nested playSound calls still get in.
     */
    private val lock = Object()
    /**
     * Checked only by playFreeOnChange and playFreePreliminary; every other sound ignores it.
     */
    private var enabled = true
    private var currentIndex = 0
    /**
     * Kept so stopSiren can stop the siren. releasePlayer clears it when that player is released.
     */
    private var sirenPlayer: MediaPlayer? = null
    private val welcomeSound = "welcome"
    private val beforeCostSound = "beforetripcost"
    private val afterCostSound = "aftertripcost"

    /**
     * Supplies the voice directory used in paths and the formatter that turns an amount into
     * word-sound names.
     */
    private val voice = CurrencyLocaleFactory.create()

    /**
     * Joins pathToData with no separator, so pathToData must end with one. For example, "/d/" with
     * a voiceDir of "v", sound "beep", extension "wav" and hasVoice true gives
     * "/d/sounds/v/beep.wav".
     */
    private fun buildPath(sound: String, extension: String, hasVoice: Boolean = false): String {
        val voiceSuffix = voice.voiceDir()
        return pathToData + "sounds/" + (if (hasVoice) "$voiceSuffix/" else "") + "$sound.$extension"
    }

    /**
     * Tries voice-specific wav, voice-specific mp3, common wav, then common mp3. If none exists,
     * the last missing path is returned and playSound checks whether it exists.
     */
    private fun findSoundFile(sound: String): File {
        var path = File(buildPath(sound, "wav", true))
        if (!path.exists()) {
            path = File(buildPath(sound, "mp3", true))
        }
        if (!path.exists()) {
            path = File(buildPath(sound, "wav"))
        }
        if (!path.exists()) {
            path = File(buildPath(sound, "mp3"))
        }
        return path
    }

    /**
     * Called from the completion listener and from stopSiren. Frees the player's slot for reuse
     * and drops the siren reference when the player is the siren.
     */
    private fun releasePlayer(player: MediaPlayer?) {
        val playerIndex = players.indexOf(player)
        try {
            if (player != null)
                player.release()
        } catch (e: Exception) {
        }
        if (player == sirenPlayer) sirenPlayer = null
        players[playerIndex] = null
    }

    /**
     * Returns the started player, or null when the file is missing, all 50 slots are busy, or
     * setup throws. With wait set, it polls isPlaying every 50 ms while holding the lock, so other
     * callers block until the sound ends.
     */
    private fun playSound(sound: String, wait: Boolean = false): MediaPlayer? {
        val path = findSoundFile(sound)
        if (!path.exists()) {
            logger.info("Ошибка в SoundPlayer.  Не найден звуковой файл. Путь: $path. ")
            return null
        }
        var player: MediaPlayer? = null
        synchronized(lock) {
            try {
                if (players.size == 0) {
                    for (i in 0..49) {
                        players.add(null)
                    }
                }
                player = null
                for (i in 0..49) {
                    if (players[i] == null) {
                        player = MediaPlayer()
                        player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        player!!.setDataSource(path.path)
                        player!!.prepare()
                        // Registered before start so that a finished sound always frees its slot.
                        player!!.setOnCompletionListener { releasePlayer(it) }
                        player!!.start()
                        players[i] = player
                        break
                    }
                }
                if (player == null) {
                    logger.info("Ошибка в SoundPlayer.  Не найден ни один свобоный плеер. Путь: $path. ")
                    return null
                }
            } catch (ex: Exception) {
                logger.error("Ошибка в SoundPlayer.  Путь: $path. ", ex)
                // The failed player had not been stored in a slot yet, so the slot stays free.
                player?.release()
                return null
            }
            if (wait) {
                try {
                    while (player!!.isPlaying) {
                        Thread.sleep(50)
                    }
                } catch (e: Exception) {
                }
            }
        }
        return player
    }

    private fun playBeforeTripCost(file: String?) {
        // A null file name falls back to the default sound.
        playSound(file ?: beforeCostSound, true)
    }

    private fun playAfterTripCost(file: String?) {
        playSound(file ?: afterCostSound, true)
    }

    /**
     * Озвучивание стоимости
     */
    fun announceCost(costFull: BigDecimal, costToPay: BigDecimal, currency: Currency, sounds: TaxometrSounds?) {
        synchronized(lock) {
            val formatter = voice.formatter(currency)
            playBeforeTripCost(sounds?.beforeTripCost)
            playSound("announcefullcost", true)
            for (xword in formatter.toWords(costFull)) {
                playSound(xword, true)
            }
            // compareTo ignores scale, so 100 and 100.00 count as equal and only the full cost is
            // spoken. A different amount to pay is spoken after a half-second pause.
            if (costToPay.compareTo(costFull) != 0) {
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                }
                playSound("announcepaycost", true)
                for (xword in formatter.toWords(costToPay)) {
                    playSound(xword, true)
                }
            }
            playAfterTripCost(sounds?.afterTripCost)
        }
    }

    /**
     * Озвучивание стоимости в отдельном потоке
     */
    fun announceCostAsync(costFull: BigDecimal, costToPay: BigDecimal, currency: String?, sounds: TaxometrSounds?) {
        // The currency code is resolved on the caller's thread, and the announcement runs on a new
        // thread so the caller does not block.
        val currency = Currency.fromCode(currency)
        Thread { announceCost(costFull, costToPay, currency, sounds) }.start()
    }

    fun playAccept() {
        playSound("accept")
    }

    fun playBeep() {
        playSound("beep")
    }

    fun playError() {
        playSound("err")
    }

    fun playFree() {
        playSound("free")
    }

    /**
     * Воспроизведение звука "free", если флаг установлен и воспроизведение разрешено,
     * либо если индекс совпадает с текущим
     *
     * @param isFree    флаг
     * @param itemIndex индекс элемента
     */
    fun playFreeOnChange(itemIndex: Int, isFree: Boolean) {
        // For example, with enabled false and currentIndex 3, itemIndex 3 plays whatever isFree
        // is, while itemIndex 4 with isFree true stays silent.
        if ((isFree && enabled) || currentIndex == itemIndex) {
            playFree()
        }
    }

    /**
     * Воспроизведение звука "freepredvar", если флаг установлен и воспроизведение разрешено
     *
     * @param isPreliminary флаг
     */
    fun playFreePreliminary(isPreliminary: Boolean) {
        if (isPreliminary && enabled) {
            playSound("freepredvar")
        }
    }

    fun playPhoto() {
        playSound("photo")
    }

    /**
     * Воспроизведение сирены
     */
    fun startSiren() {
        // Null if the siren could not start. A second start replaces the reference, and the
        // earlier player keeps playing until it finishes.
        sirenPlayer = playSound("siren")
    }

    /**
     * Воспроизведение предварительой сирены
     */
    fun startPreliminarySiren() {
        sirenPlayer = playSound("sirenpredv")
    }

    fun playWelcome(file: String?) {
        playSound(file ?: welcomeSound)
    }

    /**
     * Разрешение воспроизведения в playFreeOnChange и playFreePreliminary
     *
     * @param flag флаг активации
     */
    fun setEnabled(flag: Boolean) {
        enabled = flag
    }

    fun setCurrentIndex(newIndex: Int) {
        currentIndex = newIndex
    }

    fun stopSiren() {
        // Stops the sound first, then releases the player; releasePlayer also clears sirenPlayer.
        if (sirenPlayer != null) {
            sirenPlayer!!.stop()
            releasePlayer(sirenPlayer)
        }
    }
}
