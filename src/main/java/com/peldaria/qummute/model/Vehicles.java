/*
 * Caches the member's vehicles in one process-wide object and keeps them in step with
 * /member/vehicles. Every call returns at once, and results arrive later as EventBus messages. The
 * messages carry no data, so subscribers read the state through the getters. Loading uses one
 * reused WebService guarded by a busy flag. Add, delete and make-primary each use a fresh
 * WebService and change the list only after the server succeeds, and an add can chain into
 * makePrimary.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Process-wide list of the member's vehicles. Fetches and changes are announced through EventBus
 * messages; the list follows each change the server has taken.
 */
public class Vehicles {
    /**
     * Created on the first get() and kept for the rest of the process.
     */
    private static Vehicles sVehicles;

    public static class GotVehiclesMessage {}
    public static class FailedToGetVehiclesMessage {}
    public static class AddedVehicleMessage {}
    public static class FailedToAddVehicleMessage {}
    public static class DeletedVehicleMessage {}
    public static class FailedToDeleteVehicleMessage {}
    public static class SetPrimaryVehicleMessage {}
    public static class FailedToSetPrimaryVehicleMessage {}

    private List<Vehicle> mVehicles = new ArrayList<>();
    /**
     * Null until the first successful load; fetchVehicles uses it to tell whether a load has
     * happened.
     */
    private Date mUpdatedDate;
    private boolean mGettingVehicles;
    /**
     * Holds the last failed load's exception and is cleared when a new load starts.
     */
    private Exception mErrorGettingVehicles;

    private transient WebService mWebService;

    public static Vehicles get() {
        if (sVehicles == null) {
            sVehicles = new Vehicles();
        }
        return sVehicles;
    }

    private Vehicles() {}

    /**
     * A loaded list is announced again without a request.
     */
    public void fetchVehicles(Context context) {
        if (mUpdatedDate != null) {
            EventBus.getDefault().post(new GotVehiclesMessage());
        } else {
            refreshVehicles(context);
        }
    }

    /**
     * Only one request runs at a time. A failure keeps the last list.
     */
    public void refreshVehicles(Context context) {
        // A call made while a load is running is dropped; its caller still gets the message that
        // the running load posts.
        if (mGettingVehicles) {
            return;
        }
        mGettingVehicles = true;
        mErrorGettingVehicles = null;

        // The listener is attached only when the WebService is created, and every later refresh
        // reuses it.
        if (mWebService == null) {
            mWebService = new WebService(context);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONArray array = new JSONObject(result).getJSONArray("data");
                        List<Vehicle> vehicles = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            vehicles.add(new Vehicle(array.getJSONObject(i)));
                        }
                        // The list is replaced as a whole, not merged.
                        mVehicles = vehicles;
                        mUpdatedDate = new Date();
                        mGettingVehicles = false;
                        EventBus.getDefault().post(new GotVehiclesMessage());
                    } catch (Exception ex) {
                        // A malformed reply takes the failure path, so the busy flag is cleared
                        // there as well.
                        onDownloadFailed(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    mErrorGettingVehicles = ex;
                    mGettingVehicles = false;
                    EventBus.getDefault().post(new FailedToGetVehiclesMessage());
                }
            });
        }
        mWebService.callQummuteWebservice("/member/vehicles", "GET", null, null, null, false, null);
    }

    /**
     * The server answers with the new vehicle's id. When no other vehicle of the member is
     * primary, the new one is made primary, and that outcome is announced in place of
     * AddedVehicleMessage.
     */
    public void addVehicle(final Context context, final Vehicle vehicle) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    vehicle.setVehicleId(new JSONObject(result).getJSONObject("data").getInt("id"));
                } catch (Exception ex) {
                    onDownloadFailed(ex);
                    return;
                }
                // Checked before the new vehicle is added. A default vehicle's primary flag does
                // not count: if the list holds only the default vehicle, marked primary,
                // hasPrimary stays false and the new vehicle is made primary.
                boolean hasPrimary = false;
                for (Vehicle each : mVehicles) {
                    hasPrimary |= each.isPrimary() && !each.isDefaultVehicle();
                }
                // The vehicle joins the list before any make-primary request. If that request
                // fails, the vehicle stays listed without the primary flag and
                // FailedToSetPrimaryVehicleMessage is posted.
                mVehicles.add(vehicle);
                if (hasPrimary) {
                    EventBus.getDefault().post(new AddedVehicleMessage());
                } else {
                    makePrimary(context, vehicle);
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                EventBus.getDefault().post(new FailedToAddVehicleMessage());
            }
        });
        webService.callQummuteWebservice("/member/vehicles", "POST", null, null, vehicle.parameters(), false, null);
    }

    public void deleteVehicle(Context context, final Vehicle vehicle) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Removal uses the list's equality, and Vehicle does not override equals, so the
                // argument must be the instance held in getVehicles(). The reply body is not read.
                mVehicles.remove(vehicle);
                EventBus.getDefault().post(new DeletedVehicleMessage());
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                EventBus.getDefault().post(new FailedToDeleteVehicleMessage());
            }
        });
        webService.callQummuteWebservice("/member/vehicles/" + vehicle.getVehicleId(), "DELETE",
                null, null, null, false, null);
    }

    /**
     * Once the server has taken it, this vehicle is the only primary one in the list.
     */
    public void makePrimary(Context context, final Vehicle vehicle) {
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Flags are matched by id. With ids 3 and 7 listed, making 7 primary sets 3 to
                // false and 7 to true.
                for (Vehicle each : mVehicles) {
                    each.setPrimary(each.getVehicleId() == vehicle.getVehicleId());
                }
                EventBus.getDefault().post(new SetPrimaryVehicleMessage());
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                EventBus.getDefault().post(new FailedToSetPrimaryVehicleMessage());
            }
        });
        webService.callQummuteWebservice("/member/vehicles/" + vehicle.getVehicleId() + "/primary", "POST",
                null, null, null, false, null);
    }

    /**
     * Returns the live list, which the handlers above change in place.
     */
    public List<Vehicle> getVehicles() {
        return mVehicles;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public boolean isGettingVehicles() {
        return mGettingVehicles;
    }

    public Exception getErrorGettingVehicles() {
        return mErrorGettingVehicles;
    }
}
