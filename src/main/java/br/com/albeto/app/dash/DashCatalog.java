package br.com.albeto.app.dash;

import com.albeto.dashprofiles.CatalogueEntry;
import com.albeto.dashprofiles.DashDescription;
import com.albeto.dashprofiles.Presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The descriptor-backed dashboard catalogue in the shape the bridge
// hands to JS.
public final class DashCatalog {
    private DashCatalog() {}

    public static List<CatalogueEntry> entries() {
        return com.albeto.dashprofiles.DashCatalog.INSTANCE.getCatalogue();
    }

    // The bridge shape of one entry: id, brand, protocol, support level
    // and its presentation (`brandName`, `models`, `texts`, `photo`).
    // `photo` is always null here.
    public static Map<String, Object> entry(CatalogueEntry entry) {
        final Presentation p = entry.getPresentation();
        final Map<String, Object> presentation = new LinkedHashMap<>();
        presentation.put("brandName", p.getBrandName());
        // Copied into new collections, so the bridge map holds no reference to the descriptor's
        // own lists and maps.
        presentation.put("models", new ArrayList<>(p.getModels()));
        presentation.put("texts", new LinkedHashMap<>(p.getTexts()));
        // The key is kept with a null value, so the presentation always has the same four keys.
        presentation.put("photo", null);
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", entry.getId());
        out.put("brand", entry.getBrand());
        out.put("protocol", entry.getProtocol());
        // The enum constant's name, so renaming a constant changes the string JS receives.
        out.put("level", entry.getTrustLevel().name());
        out.put("presentation", presentation);
        return out;
    }

    // Every catalogue entry in catalogue order, as an unmodifiable list.
    public static List<Map<String, Object>> catalog() {
        final List<Map<String, Object>> out = new ArrayList<>();
        for (CatalogueEntry entry : entries()) out.add(entry(entry));
        // Only the list is unmodifiable; each entry is a fresh, mutable LinkedHashMap.
        return Collections.unmodifiableList(out);
    }

    // The fields of the active descriptor (`profileId`, `brand`).
    // A null (no active descriptor) maps to an empty map.
    public static Map<String, String> activeFields(DashDescription desc) {
        final Map<String, String> out = new LinkedHashMap<>();
        // Empty rather than null, so callers can iterate without a check.
        if (desc == null) return out;
        out.put("profileId", desc.getId());
        out.put("brand", desc.getBrand());
        return out;
    }
}
