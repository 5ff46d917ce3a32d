/*
 * Each case carries its prompt. MsgTimeLimits needs String.format with one integer for %d, and
 * Default has null text.
 */
package tariff

/**
 * Состояние для добавления точки заезда: нет данных GPS, данные GPS устарели (text - шаблон с
 * числом минут), либо всё в порядке.
 */
enum class MeterMessage(val text: String?) {
    MsgNotGpsData("Нет данных GPS. Точку заезда добавить невозможно."),
    MsgTimeLimits("Последние данные GPS получены %d мин. назад. Добавить точку заезда?"),
    Default(null)
}
