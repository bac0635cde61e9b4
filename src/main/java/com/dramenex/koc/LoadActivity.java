/*
 * Runs the launch sequence in a fixed order. onCreate shows the layout, starts analytics and asks
 * UpdateChecker for the version, and only that checker's callback starts SyncBaseInfoTask, so
 * nothing further happens until the callback fires. The task reads, fetches and writes on a
 * background thread, then calls openNextScreen from the UI thread whatever the outcome.
 * openNextScreen picks the screen from the stored user id, forwards the launching intent's extras
 * and finishes this activity.
 */
package com.dramenex.koc;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.dramenex.koc.login.LoginActivity;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.koc.utils.AnalyticsHelper;
import com.dramenex.koc.utils.UserSession;
import com.dramenex.koc.utils.api.BaseInfoApi;
import com.dramenex.koc.utils.api.MultiListResult;
import com.dramenex.koc.utils.base.BaseActivity;
import com.dramenex.koc.utils.dao.AreaDatabase;
import com.dramenex.koc.utils.dao.CuisineDatabase;
import com.dramenex.koc.utils.dao.PriceRangeDao;
import com.dramenex.koc.utils.update.UpdateChecker;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

/**
 * The launcher and the target of push notifications. It starts analytics, checks the app version
 * (a forced update keeps the user here), syncs areas, cuisines and price ranges into SQLite, then
 * opens the login screen, or the main screen when a user is logged in. "CouponID" and
 * "MessageType" of a push message are handed on to that screen.
 */
public class LoadActivity extends BaseActivity {
    private final Logger logger = LoggerProvider.getInstance().getLogger(LoadActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        AnalyticsHelper.init(this);
        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.setListener(new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpdateChecked(boolean isSuccess) {
                logger.debug("version checked: " + isSuccess);
                new SyncBaseInfoTask().execute();
            }
        });
        updateChecker.checkVersion();
    }

    private void openNextScreen() {
        Intent intent;
        if (TextUtils.isEmpty(UserSession.getUserId(this))) {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("mModeOnSuccess", 0);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // putExtras(Intent) copies every extra of the launching intent, not only the push keys,
        // and adds nothing when there are none.
        intent.putExtras(getIntent());
        startActivity(intent);
        // finish removes the launcher from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    /**
     * Asks for everything changed since the oldest table's last update, marks each item to insert
     * or update by whether its row exists (an item the server deleted keeps only its delete flag),
     * and writes the three lists in one transaction.
     */
    private class SyncBaseInfoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            AreaDatabase areaDatabase = new AreaDatabase(LoadActivity.this);
            CuisineDatabase cuisineDatabase = new CuisineDatabase(LoadActivity.this);
            PriceRangeDao priceRangeDao = new PriceRangeDao(LoadActivity.this);
            // Picks the smallest of the three stored values by text comparison, which orders them
            // correctly only when all have the same width. A table with no value counts as "",
            // which sorts before any other text. Example: "200", null, "150" give ""; "200",
            // "180", "150" give "150".
            String oldest = null;
            for (String date : new String[]{areaDatabase.getLastUpdateDate(),
                    cuisineDatabase.getLastUpdateDate(), priceRangeDao.getLastUpdateDate()}) {
                date = date == null ? "" : date;
                if (oldest == null || date.compareTo(oldest) < 0) {
                    oldest = date;
                }
            }
            // The oldest value is sent so every table gets at least the changes since its own last
            // update. A newer table may receive items it already holds, and the flags below mark
            // those as existing.
            MultiListResult result = BaseInfoApi.fetchBaseInfo(oldest);
            // On any code but 1 nothing is written, and onPostExecute still opens the next screen.
            if (result.getCode() != 1) {
                return false;
            }
            // A null list is skipped here but is still handed to its save call below.
            if (result.getFirstList() != null) {
                for (Area area : result.getFirstList()) {
                    // There are three cases. A deleted item gives false, false; a new id gives
                    // false, true; an id that already has a row gives true, false. Because of the
                    // && order, deleted items never reach the lookup.
                    boolean exists = !area.isDeleted() && areaDatabase.hasRecord(area.getAreaId());
                    area.setExpanded(exists);
                    area.setSelected(!area.isDeleted() && !exists);
                }
            }
            if (result.getSecondList() != null) {
                for (Cuisine cuisine : result.getSecondList()) {
                    // Same three cases as for areas, on uploaded and synced; price ranges below
                    // follow the same pattern.
                    boolean exists = !cuisine.isDeleted() && cuisineDatabase.hasRecord(cuisine.getCuisineId());
                    cuisine.setUploaded(exists);
                    cuisine.setSynced(!cuisine.isDeleted() && !exists);
                }
            }
            if (result.getThirdList() != null) {
                for (PriceRange priceRange : result.getThirdList()) {
                    boolean exists = !priceRange.isDeleted() && priceRangeDao.hasRecord(priceRange.getPriceRangeId());
                    priceRange.setUploaded(exists);
                    priceRange.setSynced(!priceRange.isDeleted() && !exists);
                }
            }
            // All three saves get this one connection, so they share a single transaction and
            // commit or roll back together.
            SQLiteDatabase db = areaDatabase.getWritableDatabase();
            db.beginTransaction();
            try {
                // && stops at the first false, so a failed area save skips the cuisines and price
                // ranges.
                boolean saved = areaDatabase.saveAreas(result.getFirstList(), db)
                        && cuisineDatabase.saveCuisines(result.getSecondList(), db)
                        && priceRangeDao.syncPriceRanges(result.getThirdList(), db);
                // Without setTransactionSuccessful, endTransaction rolls back every write made
                // since beginTransaction.
                if (saved) {
                    db.setTransactionSuccessful();
                }
                return saved;
            } finally {
                // finally runs both on the return and on any exception, so the transaction is
                // always ended and the connection closed.
                db.endTransaction();
                db.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean synced) {
            logger.info("base info synced: " + synced);
            openNextScreen();
        }
    }
}
