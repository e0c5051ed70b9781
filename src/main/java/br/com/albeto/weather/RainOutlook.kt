/*
 * Bundles a summary state, texts and bars; compact defaults to headline.
 */
package br.com.albeto.weather

data class RainOutlook(
    val state: RainState,
    val headline: String,
    val detail: String,
    val bars: List<ForecastBar>,
    val compact: String = headline,
) {
    val text: String get() = "$headline $detail"
    /**
     * True for the three states other than DRY_TODAY and DRY_UNTIL.
     */
    val wet: Boolean get() = state == RainState.RAIN_LATER || state == RainState.RAINING_STOPS || state == RainState.RAINING_ON
}
