package br.com.albeto.projection.video

import br.com.albeto.night.MapThemeSettings

/**
 * The projection reads the map's day/night through this name; the rule itself (test flag, user
 * theme, sun at the last location, 18h–6h fallback) lives in [MapThemeSettings.isNightNow], so
 * the dash overlay and the AA night sensor always agree with the app's map theme setting.
 */
typealias NightPrefs = MapThemeSettings
