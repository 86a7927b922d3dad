/*
 * Runs each lookup step through one shared path. fetch downloads and parses the answer on a single
 * worker thread, then moves to the main thread, where the step's Answer stores the result in this
 * singleton's fields before the step's success message is posted. A screen asks for the steps in
 * order and uses the getters once the message arrives. The positionFor methods find a saved choice
 * in the current list. The clear methods empty the lists below a choice that has changed.
 */
package com.peldaria.qummute.model;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The EPA vehicle lookup, step by step: model years, then makes of a year, models of a make, the
 * option sets of a model (each with its EPA vehicle id), and the combined MPG of one vehicle. It
 * is a public lookup that needs no member and no context: each answer is read on a background
 * thread from the server's /public/epa paths, and the result is announced on the main thread.
 */
public class EPAVehicles {
    /**
     * Created on the first get(), so all screens share the same lists.
     */
    private static EPAVehicles sEPAVehicles;

    /**
     * A single worker thread runs requests one at a time in call order, so their results are
     * stored and announced in that same order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Results are stored here, so Answer.keep and the EventBus posts run on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One success and one failure message for each step. They carry no data, so receivers read the
     * getters.
     */
    public static class GotEPAVehicleYearsMessage {}
    public static class FailedToGetEPAVehicleYearsMessage {}
    public static class GotEPAVehicleMakesMessage {}
    public static class FailedToGetEPAVehicleMakesMessage {}
    public static class GotEPAVehicleModelsMessage {}
    public static class FailedToGetEPAVehicleModelsMessage {}
    public static class GotEPAVehicleOptionsMessage {}
    public static class FailedToGetEPAVehicleOptionsMessage {}
    public static class GotEPAVehicleDetailsMessage {}
    public static class FailedToGetEPAVehicleDetailsMessage {}

    /**
     * Each fetch and clear replaces a list instead of changing it, so a list a screen already
     * holds keeps its contents.
     */
    private List<String> mYears = new ArrayList<>();
    private List<String> mMakes = new ArrayList<>();
    private List<String> mModels = new ArrayList<>();
    private List<String> mOptions = new ArrayList<>();
    /**
     * Parallel to mOptions: the id at index i belongs to the option text at index i.
     */
    private List<String> mVehicleIds = new ArrayList<>();
    /**
     * 0 before any details fetch and after clearDetails.
     */
    private float mVehicleMPG;

    /**
     * The step-specific part of fetch. A thrown exception turns the step into a failure message.
     */
    private interface Answer {
        /** Keeps what the answer's "data" holds; throws when it doesn't hold what is needed. */
        void keep(Object data) throws Exception;
    }

    public static EPAVehicles get() {
        if (sEPAVehicles == null) {
            sEPAVehicles = new EPAVehicles();
        }
        return sEPAVehicles;
    }

    private EPAVehicles() {}

    public void fetchYears() {
        fetch("/public/epa/years", new Answer() {
            public void keep(Object data) throws Exception {
                // When "data" is not an array, the cast throws and the step fails with the years
                // unchanged.
                mYears = strings((JSONArray) data);
            }
        }, new GotEPAVehicleYearsMessage(), new FailedToGetEPAVehicleYearsMessage());
    }

    public void fetchMakes(String year) {
        // Values are URL-encoded, so characters such as spaces or "&" in a value do not break the
        // query.
        fetch("/public/epa/makes?year=" + WebService.URLEncode(year), new Answer() {
            public void keep(Object data) throws Exception {
                mMakes = strings((JSONArray) data);
            }
        }, new GotEPAVehicleMakesMessage(), new FailedToGetEPAVehicleMakesMessage());
    }

    public void fetchModels(String year, String make) {
        fetch("/public/epa/models?year=" + WebService.URLEncode(year) + "&make=" + WebService.URLEncode(make), new Answer() {
            public void keep(Object data) throws Exception {
                mModels = strings((JSONArray) data);
            }
        }, new GotEPAVehicleModelsMessage(), new FailedToGetEPAVehicleModelsMessage());
    }

    /**
     * Each option set comes with its EPA vehicle id, kept at the same index.
     */
    public void fetchOptions(String year, String make, String model) {
        fetch("/public/epa/options?year=" + WebService.URLEncode(year) + "&make=" + WebService.URLEncode(make)
                + "&model=" + WebService.URLEncode(model), new Answer() {
            public void keep(Object data) throws Exception {
                JSONArray array = (JSONArray) data;
                List<String> options = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                // getJSONObject and getString throw when an entry lacks "text" or "id". The whole
                // answer is then rejected, and both lists keep their earlier contents.
                for (int i = 0; i < array.length(); i++) {
                    options.add(array.getJSONObject(i).getString("text"));
                    ids.add(array.getJSONObject(i).getString("id"));
                }
                // The two lists are assigned together after the loop, so they always have the same
                // length.
                mOptions = options;
                mVehicleIds = ids;
            }
        }, new GotEPAVehicleOptionsMessage(), new FailedToGetEPAVehicleOptionsMessage());
    }

    public void fetchDetailsForVehicle(String vehicleId) {
        fetch("/public/epa/vehicles/" + WebService.URLEncode(vehicleId), new Answer() {
            public void keep(Object data) throws Exception {
                // getDouble throws when "mpg" is missing, and the step fails. The value is
                // narrowed to float.
                mVehicleMPG = (float) ((JSONObject) data).getDouble("mpg");
            }
        }, new GotEPAVehicleDetailsMessage(), new FailedToGetEPAVehicleDetailsMessage());
    }

    private void fetch(final String path, final Answer answer, final Object gotMessage, final Object failedMessage) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the download, the JSON parsing or the lookup of "data" throws.
                Object data = null;
                try {
                    // The server base address is prepended to the step's path, for example
                    // "/public/epa/years".
                    data = new JSONObject(download(Server.get().getServer() + path)).get("data");
                } catch (Exception ex) {
                    // announced below as a failure
                }
                final Object result = data;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A background failure is turned into an exception here, so the
                            // failure message is posted on the main thread, just like success.
                            if (result == null) {
                                throw new Exception("No EPA data for " + path);
                            }
                            // The result is stored before the message is posted, so receivers
                            // already see the new values.
                            answer.keep(result);
                            EventBus.getDefault().post(gotMessage);
                        } catch (Exception ex) {
                            EventBus.getDefault().post(failedMessage);
                        }
                    }
                });
            }
        });
    }

    private static String download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A status of 400 or more is thrown as a BaseException with that code, and the body is
            // not read.
            if (connection.getResponseCode() >= 400) {
                throw new BaseException(connection.getResponseCode());
            }
            // The stream is closed by try-with-resources, and the connection is released in
            // finally on every path.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole body is decoded as UTF-8.
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds a new list in array order. getString throws for a missing entry, and the step then
     * fails.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /**
     * Returns -1 when the year is not in the current list, for example before the years have been
     * fetched.
     */
    public int positionForYear(String year) {
        return mYears.indexOf(year);
    }

    public int positionForMake(String make) {
        return mMakes.indexOf(make);
    }

    public int positionForModel(String model) {
        return mModels.indexOf(model);
    }

    public int positionForOptions(String options) {
        return mOptions.indexOf(options);
    }

    /**
     * The clear methods do not cancel a queued fetch. Its answer still replaces the cleared list
     * when it arrives.
     */
    public void clearMakes() {
        mMakes = new ArrayList<>();
    }

    public void clearModels() {
        mModels = new ArrayList<>();
    }

    /**
     * Both parallel lists are cleared together, so their indexes stay matched.
     */
    public void clearOptions() {
        mOptions = new ArrayList<>();
        mVehicleIds = new ArrayList<>();
    }

    public void clearDetails() {
        mVehicleMPG = 0;
    }

    public List<String> getYears() {
        return mYears;
    }

    public List<String> getMakes() {
        return mMakes;
    }

    public List<String> getModels() {
        return mModels;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    /**
     * For an index from positionForOptions that is 0 or more, the id at that index is the one to
     * pass to fetchDetailsForVehicle.
     */
    public List<String> getVehicleIds() {
        return mVehicleIds;
    }

    public float getVehicleMPG() {
        return mVehicleMPG;
    }
}
