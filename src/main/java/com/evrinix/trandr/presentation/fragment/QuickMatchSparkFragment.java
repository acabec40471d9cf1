/*
 * Shows a swipeable card queue of match candidates, with a searching or error child page in its
 * place while results load. showSearch hides the cards, shows QuickMatchSearchingFragment and
 * posts LOAD_QUICK_MATCH to a worker thread, which calls doSearch. doSearch sends "match/play" and
 * reports back to the main thread through InnerHandler, either with the list or with a failure or
 * location error. Each swipe sends "match/action", and near the end of the list doSearch(true)
 * appends more cards. matchers is saved and restored, so a recreated view shows the same cards
 * without searching.
 */
package com.evrinix.trandr.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.model.People;
import com.evrinix.trandr.model.SearchPreference;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.permission.PermissionManager;
import com.evrinix.trandr.presentation.activity.PreferenceActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.widget.card.CardEventListener;
import com.evrinix.trandr.presentation.widget.card.CardQueueAdapter;
import com.evrinix.trandr.presentation.widget.card.CardQueueView;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.Constants;
import com.evrinix.trandr.tool.ProfileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick match search main fragment
 */

public class QuickMatchSparkFragment extends Fragment implements CardEventListener {

    private static final String TAG = "QuickMatchSpark";

    /**
     * LOAD_QUICK_MATCH means two things: sent to workerHandler it asks for a search; sent to
     * mHandler it delivers the results in msg.obj.
     */
    private static final int LOAD_QUICK_MATCH = 10001;
    private static final int LOAD_QUICK_MATCH_FAIL = 10002;
    private static final int LOCATION_ERROR = 10003;

    private CardQueueView cardView;
    private CardQueueAdapter cardAdapter;
    private Handler mHandler;
    private Handler workerHandler;
    private HandlerThread workerHandlerThread;

    /**
     * Created once per instance and reused by every showSearching, showError and showCardView
     * transaction.
     */
    private QuickMatchSearchingFragment searchingFragment = new QuickMatchSearchingFragment();
    public QuickMatchErrorFragment errorFragment = new QuickMatchErrorFragment();
    /**
     * Candidates in card order; onCardProcessed uses a card's index into this list, so it must
     * hold the same users in the same order as cardAdapter.
     */
    private ArrayList<People> matchers;

    /**
     * Set once permission is already granted or the permission callback has run; while it is
     * false, doSearch returns at once.
     */
    private boolean isLocationPermissionChecked = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_quick_match_spark, container, false);
        if (savedInstanceState != null && savedInstanceState.containsKey("match")) {
            // Restores the list saved under "match" in onSaveInstanceState; the People elements
            // must be Serializable for that save to work.
            matchers = (ArrayList<People>) savedInstanceState.getSerializable("match");
        }
        // initHandler must come first, because initView may call showSearch, which posts to
        // workerHandler.
        initHandler();
        initView(parent);
        return parent;
    }

    private void initHandler() {
        // Created on the main thread in onCreateView, so InnerHandler runs its messages on the
        // main looper.
        mHandler = new InnerHandler(this);
        workerHandlerThread = new HandlerThread("quick-match-load");
        workerHandlerThread.start();
        // Searches started by showSearch run doSearch(false) on this worker thread, while
        // doSearch(true) from onCardProcessed runs on the caller's thread.
        workerHandler = new Handler(workerHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == LOAD_QUICK_MATCH) {
                    doSearch(false);
                }
            }
        };
    }

    private void initView(View parent) {
        cardView = parent.findViewById(R.id.quick_match_card_view);

        // An instance that has already handled the permission, such as one whose view is rebuilt
        // from the back stack, skips the request.
        if (!isLocationPermissionChecked) {
            checkLocationPermission();
        }

        // Searches only when there are no restored cards; restored cards are shown again.
        if (CommonUtil.empty(matchers)) {
            showSearch();
        } else {
            initCardView(matchers);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("match", matchers);
    }

    @Override
    public void onCardProcessing() {

    }

    @Override
    public void preCardProcess() {
        // Raises the card view above the searching frame while a card is being processed.
        cardView.bringToFront();
    }

    @Override
    public void onCardProcessed(final int index, final boolean liked) {

        final People match = matchers.get(index);

        RequestParams rp = new RequestParams();
        rp.put("token", SessionManager.getSessionId());
        rp.put("option", liked ? "like" : "unlike");
        rp.put("uid", match.getId());

        NetworkService.getInstance().submitRequest("match/action", rp, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // A "match" value of 1 shows the success dialog, whose send message action opens
                // the chat with that user.
                int matchResult = response.optInt("match", 0);
                // Only a like with like_limit of 100 or more calls setMaxMatchPlayCount; a missing
                // like_limit reads as 0 and changes nothing.
                if (liked && response.optInt("like_limit") >= 100) {
                    UserInfoHolder.getInstance().setMaxMatchPlayCount();
                }

                if (matchResult == 1) {
                    DialogFactory.showMatchSuccessDialog(getActivity(), match, (actionId, params) -> {
                        if (actionId == R.id.match_success_send_message) {
                            sendMessage(match);
                        }
                    });
                }
            }

            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, response.toString());
                DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.error), "Match action failed!");
            }

            @Override
            public void onCancel() {

            }
        });

        // Likes are counted locally right away, without waiting for the server reply; unlikes
        // never count toward the limit alert.
        if (liked) {
            UserInfoHolder.getInstance().addMatchPlayRoundCount();
            if (UserInfoHolder.getInstance().isReachPlayLimitAlert()) {
                DialogFactory.showMatchPlayCountDown(getActivity(), 10);
            }
        }

        // if near the end
        if (index >= matchers.size() - CardQueueView.QUEUE_SIZE - 4) {
            // With 30 candidates and a QUEUE_SIZE of 3, every swipe from index 23 onward sends
            // another request for more; doSearch skips users already in matchers.
            doSearch(true);
        }
    }

    @Override
    public void onCardEmpty() {
        if (null != matchers) {
            // Clearing the list means a later save holds no swiped cards, so a rebuild searches
            // instead of restoring an empty queue.
            matchers.clear();
        }
        showSearch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the worker looper that onCreateView started. Messages still queued for it are
        // dropped.
        workerHandlerThread.quit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved preference starts a fresh search.
        if (Activity.RESULT_OK == resultCode && Constants.REQ_PREFERENCE == requestCode) {
            showSearch();
        }
    }

    /**
     * The callback is registered before the check so it is in place when the request's answer
     * comes. It ignores whether permission was granted: any answer sets the flag and runs
     * doSearch(false) itself, because a search posted earlier returned at once while the flag was
     * false.
     */
    public void checkLocationPermission() {
        ((BaseActivity) getActivity()).registerPermissionRequestCallback(Constants.REQ_LOCATION_PERMISSION, requestCode -> {
            isLocationPermissionChecked = true;
            doSearch(false);
        });

        if (PermissionManager.checkAndRequestPermissions(getActivity(),
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                Constants.REQ_LOCATION_PERMISSION)) {
            isLocationPermissionChecked = true;
        }
    }

    private void initCardView(ArrayList<People> users) {
        // Each call builds a new adapter and replaces matchers with users, which keeps card
        // indexes aligned with the list.
        cardAdapter = new CardQueueAdapter(getActivity(), R.id.quick_match_card_view);
        matchers = users;

        for (People user : users) {
            cardAdapter.add(user);
        }
        cardView.setAdapter(cardAdapter);
        cardView.setCardEventListener(this);

        // The entry animation starts after 1000 ms, and the nickname widths are adjusted 200 ms
        // after that.
        cardView.postDelayed(() -> cardView.startInitAnimation(), 1000);

        cardView.postDelayed(() -> cardView.adjustCardNickWidth(), 1200);
    }

    /**
     * Removes both overlay pages; commitAllowingStateLoss lets this run from handler messages that
     * arrive after state is saved, where commit would throw.
     */
    public void showCardView() {
        cardView.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(searchingFragment);
        transaction.remove(errorFragment);
        transaction.commitAllowingStateLoss();
    }

    public void showSearch() {
        cardView.setVisibility(View.GONE);
        showSearching();
        // The search itself runs on the worker thread; the searching page stays until a result
        // message replaces it.
        workerHandler.sendEmptyMessage(LOAD_QUICK_MATCH);
    }

    private void showSearching() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace puts the searching page into the frame in place of whatever it holds, including
        // the error page.
        transaction.replace(R.id.quick_match_searching_frame, searchingFragment);
        transaction.commitAllowingStateLoss();
    }

    public void showError(@DrawableRes int icon, @StringRes int message, @StringRes int action, View.OnClickListener listener) {

        FragmentManager fragmentManager = getChildFragmentManager();
        // The error page is added only when absent. If it is already shown, a later call leaves
        // the earlier message as it is until showSearching replaces the page.
        if (!(errorFragment.isAdded()) && fragmentManager.findFragmentByTag("errorFragment") == null ) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.quick_match_searching_frame, errorFragment, "errorFragment");
            transaction.commitAllowingStateLoss();
            errorFragment.setErrorMessage(icon, message, action, listener);
        }
    }

    private void doSearch(final boolean more) {
        // Returns with no message, so the searching page stays until the permission callback runs
        // its own search.
        if (!isLocationPermissionChecked) {
            return;
        }
        RequestParams rp = new RequestParams();
        rp.put("uid", UserInfoHolder.getInstance().getProfile().getId());
        rp.put("token", SessionManager.getSessionId());
        rp.put("num", 30);

        // Adds the fields of "search_preference" through fillRequestParams. A location search
        // sends type 2 with no coordinates; otherwise type 1 is sent, with the device longitude as
        // lx and latitude as ly.
        SearchPreference pref = UserInfoHolder.getInstance().getSearchPreference("search_preference");
        if (null != pref) {
            pref.fillRequestParams(rp);
        }
        if (pref.isLocationSearch()) {
            rp.put("type", 2);
        } else {
            Location location = EvriNix.getLocationManager().getLocation();
            if (location == null) {
                // With no device location, LOCATION_ERROR shows the error page, whose try again
                // action calls showSearch.
                mHandler.sendEmptyMessage(LOCATION_ERROR);
                return ;
            }

            rp.put("type", 1);
            rp.put("lx", location.getLongitude());
            rp.put("ly", location.getLatitude());
        }

        Log.i(TAG, "Do play with params: " + rp.toString());
        NetworkService.getInstance().submitRequest("match/play", rp, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // handle the response
                JSONArray persons =  response.optJSONArray("match");
                // A missing or empty "match" array shows the no result page.
                if (CommonUtil.empty(persons)) {
                    mHandler.sendEmptyMessage(LOAD_QUICK_MATCH_FAIL);
                    return;
                }

                ArrayList<People> users = new ArrayList<People>();
                for (int i = 0; i < persons.length(); ++i) {
                    JSONObject person =  persons.optJSONObject(i);
                    People user = new People();
                    ProfileHelper.initProfile(user, person);
                    user.setAge(ProfileHelper.getAge(user.getBirthday()));
                    // optDouble gives NaN when "distance" is absent.
                    user.setDistance(person.optDouble("distance"));
                    // In more mode, users are appended straight to matchers and cardAdapter,
                    // skipping any that contains() finds, which relies on People.equals. Otherwise
                    // they are gathered into users.
                    if (more) {
                        // to avoid user appears twice
                        if (matchers.contains(user)) {
                            continue;
                        }
                        matchers.add(user);
                        cardAdapter.add(user);
                    } else {
                        users.add(user);
                    }
                }

                if (!more) {
                    // The new list goes to the main thread, where showCardView and initCardView
                    // replace the whole queue.
                    Message msg = new Message();
                    msg.what = LOAD_QUICK_MATCH;
                    msg.obj = users;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFail(JSONObject response) {
                Log.e("quick_match_search", response.toString());
                mHandler.sendEmptyMessage(LOAD_QUICK_MATCH_FAIL);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    final void sendMessage(final People match) {
        MessageUtils.showChatPage((BaseActivity) getActivity(), match);
    }

    private static class InnerHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed fragment alive.
         */
        private final WeakReference<QuickMatchSparkFragment> mFragment ;

        public InnerHandler(QuickMatchSparkFragment fragment) {
            mFragment = new WeakReference<QuickMatchSparkFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final QuickMatchSparkFragment fragment = mFragment.get();
            // Messages arriving after the fragment is detached or collected are discarded.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }

            switch (msg.what) {
                case LOAD_QUICK_MATCH:
                    if (fragment.isAdded()) {
                        // The overlays are removed first, then a new adapter is built from the
                        // delivered list.
                        fragment.showCardView();
                        fragment.initCardView((ArrayList<People>) msg.obj);
                    }
                    break;
                case LOAD_QUICK_MATCH_FAIL:
                    // The filter action opens PreferenceActivity for "search_preference" under
                    // REQ_PREFERENCE; a RESULT_OK coming back through onActivityResult restarts
                    // the search.
                    fragment.showError(R.drawable.swipe_none, R.string.play_match_no_result, R.string.filter,
                            v -> {
                                Intent intent = new Intent(fragment.getActivity(), PreferenceActivity.class);
                                intent.putExtra("type", "search_preference");
                                ((BaseActivity)fragment.getActivity()).startNextActivityForResult(intent, Constants.REQ_PREFERENCE, 2);
                            });
                    break;
                case LOCATION_ERROR:
                    fragment.showError(R.drawable.no_location, R.string.need_your_location, R.string.try_again,
                            v -> {
                                fragment.showSearch();
                            });
                    break;
            }
        }
    }
}
