package br.com.albeto.ownscreen

// Thermal buckets the projection policy reacts to, in ascending order of heat.
enum class ThermalLevel {
    /**
     * Declaration order is the raw mapping: raw 0 reads as NOMINAL and raw 3 as CRITICAL, so
     * reordering changes it.
     */
    NOMINAL,
    FAIR,
    SERIOUS,
    CRITICAL;

    companion object {
        // Maps a raw value to its ordinal; anything outside the known ordinals reads as nominal.
        fun fromRaw(raw: Int): ThermalLevel =
            if (raw in entries.indices) entries[raw] else NOMINAL
    }
}
