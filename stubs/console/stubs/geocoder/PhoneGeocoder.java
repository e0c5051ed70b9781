// STAND-IN for the phone's geocoder service, the one Android's Geocoder asks (Robolectric's answers
// nothing). getFromLocationName answers from a file of addresses (addresses.tsv beside this file): those
// holding every word of the name (case and accents ignored, as the Photon stand-in matches), in the
// file's order, at most max; given the bounding box a caller passes, only those inside it. With no file
// the phone has no geocoder service (isPresent is false); a file that can't be read makes the service
// answer an error. Console: `geocoder [FILE]`; tests: PhoneGeocoder.use(file) with
// @Config(shadows = PhoneGeocoder.class).
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import stubs.photon.PhotonServer;

@Implements(Geocoder.class)
public class PhoneGeocoder {
    public static final File ADDRESSES = new File("stubs/console/stubs/geocoder/addresses.tsv");
    private static volatile File addresses;

    /** The phone's geocoder answers from FILE from now on. */
    public static void use(File file) {
        addresses = file;
    }

    @Resetter
    public static void reset() {
        addresses = null;
    }

    @Implementation
    protected static boolean isPresent() {
        return addresses != null;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        answer(name, max, null, listener);
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double south, double west, double north, double east,
            Geocoder.GeocodeListener listener) {
        answer(name, max, new double[] {south, west, north, east}, listener);
    }

    private static void answer(String name, int max, double[] box, Geocoder.GeocodeListener listener) {
        List<String> words = Arrays.asList(PhotonServer.Companion.fold(name).split("[^\\p{L}\\p{N}]+"));
        List<Address> found = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(addresses.toPath());
        } catch (IOException e) {
            listener.onError("Geocoder: " + e);
            return;
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#") || found.size() >= max) continue;
            String[] f = line.split("\t", -1);
            double lat = Double.parseDouble(f[7]);
            double lon = Double.parseDouble(f[8]);
            if (box != null && (lat < box[0] || lat > box[2] || lon < box[1] || lon > box[3])) continue;
            String text = PhotonServer.Companion.fold(String.join(" ", Arrays.copyOf(f, 7)));
            if (words.stream().allMatch(text::contains)) found.add(address(f, lat, lon));
        }
        listener.onGeocode(found);
    }

    /** Columns: feature name, thoroughfare, number, sub-locality, locality, sub-admin area, admin area, lat, lon. */
    private static Address address(String[] f, double lat, double lon) {
        Address a = new Address(Locale.getDefault());
        a.setFeatureName(orNull(f[0]));
        a.setThoroughfare(orNull(f[1]));
        a.setSubThoroughfare(orNull(f[2]));
        a.setSubLocality(orNull(f[3]));
        a.setLocality(orNull(f[4]));
        a.setSubAdminArea(orNull(f[5]));
        a.setAdminArea(orNull(f[6]));
        a.setCountryName("Brasil");
        a.setCountryCode("BR");
        a.setLatitude(lat);
        a.setLongitude(lon);
        String street = f[2].isEmpty() ? f[1] : f[1] + ", " + f[2];
        a.setAddressLine(0, String.join(" - ", street, f[3] + ", " + f[4], f[6]) + ", Brasil");
        return a;
    }

    private static String orNull(String s) {
        return s.isEmpty() ? null : s;
    }
}
