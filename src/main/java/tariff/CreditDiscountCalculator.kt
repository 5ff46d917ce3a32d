package tariff

import java.math.BigDecimal
import java.math.RoundingMode

class CreditDiscountCalculator {
    fun applyCredit(
        cost: BigDecimal,
        maxcredit: BigDecimal,
        maxcredit_percent: BigDecimal,
        baseSumRound: BigDecimal
    ): BigDecimal {
        val zero = BigDecimal.ZERO
        var res = cost
        var disc = maxcredit
        // compareTo, not equals, so that 0 and 0.00 both count as no limit.
        val hasMaxCredit = maxcredit.compareTo(zero) != 0
        val hasPercent = maxcredit_percent.compareTo(zero) != 0
        // Without an absolute or a percentage limit the cost stays unchanged
        if (hasMaxCredit || hasPercent) {
            if (hasPercent) {
                // baseSumRound must not be zero. The quotient is rounded half-up, so the discount is
                // a multiple of the base: cost 1000, percent 10 and base 3 give 3 × 33 = 99.
                val percentDisc = baseSumRound.multiply(
                    cost.multiply(maxcredit_percent).divide(HUNDRED.multiply(baseSumRound), 0, RoundingMode.HALF_UP)
                )
                disc = if (hasMaxCredit) percentDisc.min(maxcredit) else percentDisc
            }
            if (res.compareTo(disc) >= 0) {
                val costDelta = res.subtract(disc)
                // Rounds half-up to a multiple of baseSumRound: 1234 − 100 = 1134, then 113 × 10 =
                // 1130.
                res = baseSumRound.multiply(
                    costDelta.divide(baseSumRound, 0, RoundingMode.HALF_UP)
                )
            } else {
                res = zero
            }
        }
        return res
    }

    companion object {
        private val HUNDRED: BigDecimal = BigDecimal(100)
    }
}
