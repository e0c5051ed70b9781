package br.com.albeto.app.address;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.core.content.ContextCompat;

import br.com.albeto.navigation.AddressSuggestion;
import br.com.albeto.navigation.PhotonResult;
import br.com.albeto.navigation.PlaceKind;
import br.com.albeto.navigation.SearchMerge;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Typed-address search. Two sources are asked concurrently — Android's {@code Geocoder} and Photon —
 * and {@link SearchMerge} combines their answers. When the phone knows its last position, that
 * position is passed to both sources as a coarse bias, never as a filter.
 */
@CapacitorPlugin(name = "Address")
public class AddressPlugin extends Plugin {
	/**
	 * Upper bound on a Photon body: 524288 bytes.
	 */
	private static final int PHOTON_MAX_BYTES = 512 * 1024;
	private static final int PHOTON_TIMEOUT_MS = 6000;
	/**
	 * Bounds the API 33+ geocoder wait; Photon gets this plus 3, so 13 s.
	 */
	private static final long MAX_WAIT_S = 10;
	private static final String USER_AGENT = "AlbeTo/1.0";

	private static final String[] PROVIDERS = {
		LocationManager.GPS_PROVIDER,
		LocationManager.NETWORK_PROVIDER,
		LocationManager.PASSIVE_PROVIDER
	};

	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * Photon needs its own executor. A task on the single-threaded search queue that submitted
	 * Photon to that same queue and then waited for it would never see it run.
	 */
	private final ExecutorService photonQueue = Executors.newSingleThreadExecutor();

	@PluginMethod
	public void search(PluginCall call) {
		String query = call.getString("text", "");
		// Null is guarded even though a default is given.
		query = query == null ? "" : query.trim();
		int max = AddressFormat.validMax(call.getInt("max"));
		// Queries under 3 characters resolve with an empty list instead of rejecting, and skip the
		// network check.
		if (query.length() < 3) {
			call.resolve(response(new JSArray()));
			return;
		}
		if (!hasInternet()) {
			call.reject("Sem internet para buscar endereço", "no_network");
			return;
		}
		final String queryText = query;
		try {
			queue.execute(() -> {
				try {
					// Biased by the last known position, if any.
					Location position = lastLocation();
					// Ask both sources concurrently: Photon on its own queue, the geocoder here.
					Future<SourceResult> photon = photonQueue.submit(() -> photonSearch(queryText, max, position));
					SourceResult geocoder = geocoderSearch(queryText, max, position);
					SourceResult fromPhoton = waitFor(photon);
					// Only when both sources failed is the search rejected.
					if (geocoder.failed() && fromPhoton.failed()) {
						call.reject(geocoder.message, geocoder.code);
						return;
					}
					call.resolve(response(toJs(SearchMerge.merge(queryText, geocoder.items, fromPhoton.items, max))));
				} catch (Exception e) {
					call.reject("Busca de endereço falhou: " + e.getMessage(), "search_failed");
				}
			});
		} catch (RejectedExecutionException e) {
			// Reached once handleOnDestroy has shut the queue down.
			call.reject("Busca de endereço indisponível", "search_failed");
		}
	}

	@Override
	protected void handleOnDestroy() {
		// shutdownNow interrupts running tasks: an API 33+ geocoder wait ends in
		// InterruptedException.
		queue.shutdownNow();
		photonQueue.shutdownNow();
		super.handleOnDestroy();
	}

	/** One search source's answer: its suggestions, or how and why it produced none. */
	private static final class SourceResult {
		final List<AddressSuggestion> items;
		final String code;
		final String message;

		private SourceResult(List<AddressSuggestion> items, String code, String message) {
			this.items = items;
			this.code = code;
			this.message = message;
		}

		static SourceResult ok(List<AddressSuggestion> items) {
			return new SourceResult(items, null, null);
		}

		static SourceResult failed(String code, String message) {
			// A failure carries an empty, not null, list, so the merge can use items from either
			// source unconditionally.
			return new SourceResult(new ArrayList<>(), code, message);
		}

		boolean failed() {
			// Failure is marked only by a non-null code; ok results always have a null code.
			return code != null;
		}
	}

	/** Collects the on-device source. Runs on the {@code search} queue, concurrent with Photon. */
	private SourceResult geocoderSearch(String query, int max, Location position) {
		if (!Geocoder.isPresent()) {
			return SourceResult.failed("no_service", "Este celular não tem o serviço de busca de endereço");
		}
		try {
			return SourceResult.ok(geocoderItems(query, max, position));
		} catch (IOException e) {
			// With a connection the geocoder backend itself failed; without one, say so.
			boolean online = hasInternet();
			return SourceResult.failed(
				online ? "search_failed" : "no_network",
				online ? "Busca de endereço falhou: " + e.getMessage() : "Sem internet para buscar endereço"
			);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return SourceResult.failed("search_failed", "Busca de endereço interrompida");
		} catch (Exception e) {
			return SourceResult.failed("search_failed", "Busca de endereço falhou: " + e.getMessage());
		}
	}

	/** Waits a bounded time for Photon's answer; an unanswered Photon is cancelled. */
	private static SourceResult waitFor(Future<SourceResult> future) {
		try {
			// 3 s beyond the geocoder's own wait, so a slow Photon does not cut off a geocoder
			// still inside its limit.
			return future.get(MAX_WAIT_S + 3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// cancel(true) interrupts the Photon thread so a stuck request does not hold
			// photonQueue.
			future.cancel(true);
			Thread.currentThread().interrupt();
			return SourceResult.failed("search_failed", "Photon interrupted");
		} catch (Exception e) {
			future.cancel(true);
			return SourceResult.failed("search_failed", "Photon failed: " + e.getMessage());
		}
	}

	/** Converts Photon's GeoJSON answer to the same {@link SourceResult} the geocoder produces. */
	private static SourceResult photonSearch(String query, int max, Location position) {
		HttpURLConnection conn = null;
		try {
			String url = position == null
				? PhotonResult.url(query, max, null, null)
				: PhotonResult.url(query, max, position.getLatitude(), position.getLongitude());
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(PHOTON_TIMEOUT_MS);
			conn.setReadTimeout(PHOTON_TIMEOUT_MS);
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestProperty("Accept", "application/json");
			// This sends the request. Any status other than 200 counts as a failure, without
			// reading the body.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return SourceResult.failed("search_failed", "Photon HTTP " + code);
			}
			return SourceResult.ok(PhotonResult.suggestions(readBody(conn.getInputStream())));
		} catch (Exception e) {
			return SourceResult.failed("search_failed", "Photon failed: " + e.getMessage());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static String readBody(InputStream stream) throws IOException {
		try (InputStream in = stream) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
				// Checked after each chunk, so an oversized answer fails rather than being
				// truncated. At most one extra chunk past the limit is held.
				if (buffer.size() > PHOTON_MAX_BYTES) {
					throw new IOException("Photon answer too large");
				}
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private List<AddressSuggestion> geocoderItems(String query, int max, Location position)
		throws IOException, InterruptedException {
		Geocoder geocoder = new Geocoder(getContext());
		// Ask with the position as a preference first; when there is no position, or the biased
		// answer is empty, ask again without the bias.
		List<Address> addresses = null;
		if (position != null) {
			addresses = geocode(
				geocoder,
				query,
				max,
				AddressFormat.biasBox(position.getLatitude(), position.getLongitude())
			);
		}
		// A null or empty biased answer triggers one unbiased retry; the bias is a preference,
		// never a filter.
		if (addresses == null || addresses.isEmpty()) {
			addresses = geocode(geocoder, query, max, null);
		}
		List<AddressSuggestion> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Address address : addresses) {
			// Addresses without both coordinates cannot become suggestions.
			if (!address.hasLatitude() || !address.hasLongitude()) continue;
			AddressFormat.Line line = AddressFormat.format(parts(address));
			// Empty results and duplicates by AddressFormat.key are dropped; the first occurrence
			// wins.
			if (line == null || !seen.add(AddressFormat.key(line))) continue;
			out.add(
				new AddressSuggestion(
					line.title,
					line.detail,
					address.getLatitude(),
					address.getLongitude(),
					line.place ? PlaceKind.PLACE : PlaceKind.ADDRESS
				)
			);
		}
		return out;
	}

	private static JSArray toJs(List<AddressSuggestion> items) {
		JSArray out = new JSArray();
		for (AddressSuggestion item : items) {
			JSObject js = new JSObject();
			js.put("title", item.getTitle());
			js.put("detail", item.getDetail());
			js.put("lat", item.getLat());
			js.put("lon", item.getLon());
			js.put("kind", item.getKind().getId());
			out.put(js);
		}
		return out;
	}

	private List<Address> geocode(Geocoder geocoder, String query, int max, double[] box)
		throws IOException, InterruptedException {
		// Below API 33 the blocking overloads are used, and they may return null. From 33 the
		// listener overloads are used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			List<Address> found = box == null
				? geocoder.getFromLocationName(query, max)
				: geocoder.getFromLocationName(query, max, box[0], box[1], box[2], box[3]);
			return found == null ? new ArrayList<>() : found;
		}

		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<List<Address>> addresses = new AtomicReference<>(new ArrayList<>());
		AtomicReference<String> errorMessage = new AtomicReference<>();
		Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> results) {
				addresses.set(results);
				done.countDown();
			}

			@Override
			public void onError(String message) {
				errorMessage.set(message == null ? "Geocoder error" : message);
				done.countDown();
			}
		};
		if (box == null) {
			geocoder.getFromLocationName(query, max, listener);
		} else {
			geocoder.getFromLocationName(query, max, box[0], box[1], box[2], box[3], listener);
		}
		// A geocoder that never calls back counts as an IOException, reported like a backend
		// failure.
		if (!done.await(MAX_WAIT_S, TimeUnit.SECONDS)) {
			throw new IOException("Geocoder did not answer");
		}
		if (errorMessage.get() != null) {
			throw new IOException(errorMessage.get());
		}
		return addresses.get();
	}

	private static AddressFormat.Parts parts(Address address) {
		AddressFormat.Parts parts = new AddressFormat.Parts();
		parts.place = address.getFeatureName();
		parts.street = address.getThoroughfare();
		parts.number = address.getSubThoroughfare();
		parts.neighborhood = address.getSubLocality();
		parts.city = address.getLocality();
		parts.municipality = address.getSubAdminArea();
		parts.state = address.getAdminArea();
		// getMaxAddressLineIndex is -1 when there are no lines.
		parts.line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
		return parts;
	}

	/**
	 * True when the active network has internet capability. Optimistic when the answer cannot be
	 * read at all (no connectivity manager, or an exception).
	 */
	private boolean hasInternet() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE
			);
			// With no connectivity manager the check is optimistic.
			if (connectivity == null) return true;
			Network active = connectivity.getActiveNetwork();
			NetworkCapabilities capabilities = active == null ? null : connectivity.getNetworkCapabilities(active);
			return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		} catch (Exception e) {
			return true;
		}
	}

	private Location lastLocation() {
		Context context = getContext();
		// Either fine or coarse permission is enough; without both there is no bias.
		if (
			ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
			PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
			PackageManager.PERMISSION_GRANTED
		) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		Location freshest = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				// Keeps the newest fix across providers by fix time; ties keep the earlier
				// provider in PROVIDERS.
				if (location != null && (freshest == null || location.getTime() > freshest.getTime())) {
					freshest = location;
				}
			} catch (SecurityException | IllegalArgumentException ignored) {
				// Provider unavailable or not permitted: try the next one.
			}
		}
		return freshest;
	}

	private static JSObject response(JSArray items) {
		JSObject out = new JSObject();
		out.put("items", items);
		return out;
	}
}
