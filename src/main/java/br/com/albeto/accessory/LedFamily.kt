/*
 * Picks an LED controller family from a device's advertised name and binds each family to the
 * frame builder that encodes its commands. Several families share LedbleBuilder. Capabilities are
 * derived once per constant from the builder and the namedEffects flag. Name matching is
 * case-insensitive, and anything unmatched falls back to DEFAULT.
 */
package br.com.albeto.accessory

enum class LedFamily(
    val builder: LedFrameBuilder,
    namedEffects: Boolean = false
) {
    LEDBLE(LedbleBuilder),
    LEDBLE_02(Ledble02Builder),
    LEDBLE_03(Ledble345Builder),
    LEDLIGHT(LedbleBuilder),
    LEDCAR_00(LedbleBuilder),
    LEDCAR_01(Ledcar01Builder),
    LEDCAR_02(Ledcar02Builder),
    LEDDMX_A(LeddmxABuilder, namedEffects = true),
    LEDDMX_01(Leddmx01Builder, namedEffects = true),
    LEDDMX_B02(LeddmxB02Builder),
    LEDDMX_B(LeddmxBBuilder),
    LEDSMART(LedsmartBuilder),
    LEDSTAGE(LedstageBuilder),
    LEDSUN(LedsunBuilder),
    LEDLIKE(LedlikeBuilder);

    /**
     * namedEffects is a plain constructor parameter, so it only reaches callers through these
     * capabilities.
     */
    val capabilities: LightCapabilities = LightCapabilities.of(builder, namedEffects)

    companion object {
        private const val NAME_PREFIX = "LED"

        @JvmStatic
        val DEFAULT = LEDBLE

        @JvmStatic
        fun recognises(name: String?): Boolean = name?.uppercase()?.startsWith(NAME_PREFIX) == true

        @JvmStatic
        fun fromAdvertisedName(name: String?): LedFamily {
            // The name is trimmed and uppercased first; a null name yields DEFAULT.
            val advertised = name?.trim()?.uppercase() ?: return DEFAULT
            // Branch order matters because the DMX tests use contains: "LEDDMX-03-AB" maps to
            // LEDDMX_A, but "X-LEDDMX-03-" fails that branch's startsWith and lands in LEDDMX_01.
            return when {
                "LEDDMX-02-" in advertised -> LEDDMX_B02
                "LEDDMX-04-" in advertised || "LEDDMX-05-" in advertised || "LEDDMX-06-" in advertised -> LEDDMX_B
                "LEDDMX-00-" in advertised || advertised.startsWith("LEDDMX-03-") -> LEDDMX_A
                "LEDDMX" in advertised -> LEDDMX_01
                // The numbered LEDBLE prefixes must come before the bare "LEDBLE" test, or every
                // "LEDBLE-02..." name would map to LEDBLE.
                advertised.startsWith("LEDBLE-02") -> LEDBLE_02
                advertised.startsWith("LEDBLE-03") || advertised.startsWith("LEDBLE-04") || advertised.startsWith("LEDBLE-05") -> LEDBLE_03
                advertised.startsWith("LEDBLE") -> LEDBLE
                advertised.startsWith("LEDCAR-01-") -> LEDCAR_01
                advertised.startsWith("LEDCAR-02-") -> LEDCAR_02
                advertised.startsWith("LEDCAR") -> LEDCAR_00
                advertised.startsWith("LEDSMART") -> LEDSMART
                advertised.startsWith("LEDSTAGE") -> LEDSTAGE
                advertised.startsWith("LEDSUN") -> LEDSUN
                advertised.startsWith("LEDLIKE") -> LEDLIKE
                // Names that recognises accepts but no branch matches, such as "LEDX", still get
                // DEFAULT.
                advertised.startsWith("LEDLIGHT") -> LEDLIGHT
                else -> DEFAULT
            }
        }
    }
}
