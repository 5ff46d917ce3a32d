package app.label

import rhen.taxiandroid.register.result.ElementData

/**
 * Элемент формы - элемент макета представления
 */
interface FormElement : PixelScalable {

    /**
     * Возвращает данные, сформированные на основе блока данных из макета представления и данных,
     * вводимых пользователем.
     */
    fun getData(): ElementData

    /**
     * Проверяет корректность ввода и помечает поля с ошибками.
     * Возвращает строку списка проблемных полей либо пустую строку, если проблем нет.
     */
    fun validate(): String

    /** Сбрасывает маркировку ошибки ввода */
    fun resetHighlight()
}
