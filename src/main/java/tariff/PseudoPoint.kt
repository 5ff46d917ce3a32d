package tariff

/**
 * Точка, добавленная при обработке фиксации: сама фиксация или промежуточная (интерполированная).
 */
data class PseudoPoint(val type: Int, val latitude: Double, val longitude: Double)
