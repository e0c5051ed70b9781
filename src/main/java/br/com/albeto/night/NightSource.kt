package br.com.albeto.night

/** Who decided day/night right now (monitoring). */
enum class NightSource { TEST_FLAG, FIXED_THEME, SUN, FIXED_HOURS }
