package br.com.albeto.app.address;

import br.com.albeto.common.GeoCoords;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Address lines and geocoder-result shaping, shared by every address source (native Android
 * geocoder and Photon). Pure JDK.
 */
public final class AddressFormat {
    private AddressFormat() {}

    /** Raw fields one address/place result carries, taken from the sources that provide them. */
    public static final class Parts {
        public String place;
        public String street;
        public String number;
        public String neighborhood;
        public String city;
        public String municipality;
        public String state;
        public String line;
    }

    /**
     * The shaped line for one result:
     * {@code title = place | "Street, number" | first segment of line}, {@code detail = the remaining
     * segments, de-duplicated}, so the detail does not repeat the title. When the result has a real
     * place name, the place names the result and the street line goes first in its detail.
     * Returns null when the result has nothing to show.
     */
    public static Line format(Parts parts) {
        final String street = clean(parts.street);
        final String number = clean(parts.number);
        final String place = clean(parts.place);

        String streetLine = street.isEmpty()
                ? ""
                : number.isEmpty() ? street : street + ", " + number;

        // `line` carries the full address string; its first segment is the last resort for a title.
        boolean placeIsPlace = isPlaceName(place, street, number);
        String first = placeIsPlace
                ? place
                : (!streetLine.isEmpty() ? streetLine : firstSegment(clean(parts.line)));

        // City falls back to municipality only when city is empty after cleaning; the outer clean
        // turns a missing municipality into "".
        String city = clean(clean(parts.city).isEmpty() ? parts.municipality : parts.city);
        List<String> rest = new ArrayList<>();
        if (placeIsPlace && !streetLine.isEmpty()) {
            rest.add(streetLine);
        }
        rest.add(clean(parts.neighborhood));
        rest.add(city);
        rest.add(clean(parts.state));

        if (first.isEmpty()) {
            // No title of its own: the first remaining segment becomes the title, and with nothing
            // at all it is no result.
            List<String> units = withoutRepeats(rest, "");
            if (units.isEmpty()) {
                return null;
            }
            // Safe to remove because withoutRepeats returns a new list. A result titled this way
            // is built with place false.
            String title = units.remove(0);
            return new Line(title, String.join(", ", units));
        }
        // The title is passed as the exclusion, so a detail segment equal to the title (ignoring
        // case) is dropped.
        return new Line(first, String.join(", ", withoutRepeats(rest, first)), placeIsPlace);
    }

    public static String key(Line line) {
        // Lower-cased key, so two results differing only in case count as the same; geocoderItems
        // keeps the first.
        return (line.title + "|" + line.detail).toLowerCase(Locale.ROOT);
    }

    public static int validMax(Integer requested) {
        // Null gives 5; other values are clamped to 1..10, so 0 gives 1 and 25 gives 10.
        return requested == null ? 5 : Math.max(1, Math.min(10, requested));
    }

    /** Locality bias half-span in degrees. */
    private static final double BIAS_DEG = 0.5;

    /**
     * A coarse bounding box around a position, in the order minLatitude, minLongitude, maxLatitude,
     * maxLongitude, clamped to valid coordinates. The position is rounded before use.
     */
    public static double[] biasBox(double latitude, double longitude) {
        double lat = GeoCoords.round(latitude);
        double lon = GeoCoords.round(longitude);
        // Clamped, not wrapped: a rounded latitude of -89.8 gives -90 to -89.3, and a longitude of
        // 179.8 gives 179.3 to 180.
        return new double[] {
            Math.max(-90, lat - BIAS_DEG),
            Math.max(-180, lon - BIAS_DEG),
            Math.min(90, lat + BIAS_DEG),
            Math.min(180, lon + BIAS_DEG)
        };
    }

    /**
     * A named thing rather than a thoroughfare: the place is present, is not itself a housenumber,
     * and is not merely the street repeated.
     */
    static boolean isPlaceName(String place, String street, String number) {
        if (place.isEmpty()) return false;
        // A place made only of digits, spaces, dots, slashes or hyphens, such as "1200" or
        // "12-14", is treated as a housenumber.
        if (place.matches("[\\d\\s./-]+")) return false;
        if (place.equalsIgnoreCase(number)) return false;
        // A place containing the street name, such as "Avenida Paulista, 1000" with street
        // "Avenida Paulista", is just the address again.
        return street.isEmpty() || !place.toLowerCase(Locale.ROOT).contains(street.toLowerCase(Locale.ROOT));
    }

    private static String firstSegment(String line) {
        int cut = line.indexOf(',');
        // A leading comma (cut 0) keeps the whole line, so the title never comes out empty for
        // that reason.
        return (cut > 0 ? line.substring(0, cut) : line).trim();
    }

    /** Drops empties and duplicates (case-insensitive), and anything that repeats {@code exclude}. */
    private static List<String> withoutRepeats(List<String> units, String exclude) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        // Units are never empty here, so an empty exclude excludes nothing.
        String excluded = exclude.toLowerCase(Locale.ROOT);
        for (String unit : units) {
            if (unit.isEmpty()) continue;
            String key = unit.toLowerCase(Locale.ROOT);
            if (!key.equals(excluded) && seen.add(key)) {
                out.add(unit);
            }
        }
        return out;
    }

    private static String clean(String value) {
        // Never returns null; runs of whitespace collapse to one space, so "Rua  A" and "Rua A"
        // match.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    /**
     * One shaped result: a {@code title}, the {@code detail} underneath it, and whether the title
     * names a {@code place} rather than an address.
     */
    public static final class Line {
        public final String title;
        public final String detail;
        public final boolean place;

        Line(String title, String detail) {
            this(title, detail, false);
        }

        Line(String title, String detail, boolean place) {
            this.title = title;
            this.detail = detail;
            this.place = place;
        }
    }
}
