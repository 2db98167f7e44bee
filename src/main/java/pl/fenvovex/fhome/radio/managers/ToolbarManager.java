/*
 * Builds and keeps up to date a navigation drawer whose header lists the saved server connections
 * as profiles, plus a trailing server-settings entry, with menu items below and a version footer.
 * getNavigationDrawer must run first: it refills serverList from NetworkConnectionManager through
 * createTab and creates serverHeader and mNavigationDrawer, which the later update methods read
 * and change. Clicks either open screens directly through NavigationUtils or post EventBus events
 * for switching servers, the editor, password change, cloud mode and labels. The label and cloud
 * items are rebuilt in place, removed and reinserted at the same position, so their text follows
 * the current settings.
 */
package pl.fenvovex.fhome.radio.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.service.ImageCropService;
import com.fenvovex.fhomeradio.common.utils.SettingsUtils;
import com.fenvovex.fhomeradio.common.views.VersionView;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.event.ShowLabelEvent;
import pl.com.fenvovex.fhome.db.event.StartChangePassActivityEvent;
import pl.com.fenvovex.fhome.db.event.StartEditorActivityEvent;
import pl.com.fenvovex.fhome.db.event.StartServerSettingsEvent;
import pl.com.fenvovex.fhome.db.event.SwitchServerEvent;
import pl.com.fenvovex.fhome.db.event.TurnOnCloudEvent;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.util.Version;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.diagnostic.SendDiagnosticReport;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.utils.ConnectionUtils;
import pl.fenvovex.fhome.radio.utils.NavigationUtils;

public class ToolbarManager {

    private final String TAG = ToolbarManager.class.getSimpleName();

    /**
     * Drawer item identifiers; the item click listener in getNavigationDrawer compares against
     * these to decide what each click does.
     */
    private final int SETTINGS_MENU = 1;
    private final int HELP_MENU = 2;
    private final int ABOUT_MENU = 3;
    private final int EDITOR_MENU = 4;
    private final int SHOW_LABEL_MENU = 5;
    private final int TURN_CLOUD_MENU = 6;
    private final int EDIT_PROFILE = 7;
    private final int CHANGE_PASS = 8;

    /**
     * Passed to withSelectedItem so the drawer starts with no item highlighted.
     */
    private final int DELETE_FIRST_SELECTION = -1;

    /**
     * The header listener tells the settings entry apart from a server by this value alone, since
     * server profiles use the connection id as identifier, so no connection id may equal it.
     */
    private final int SERVER_SETTINGS_SUBMENU = 100001;

    /**
     * Set to the active connection id at the end of getNavigationDrawer; stays -1 until then or
     * when no current connection id exists.
     */
    private long mUsedCurrentServer = -1;
    /**
     * Null until getNavigationDrawer builds it; updateToolbar and setActiveServer check for that,
     * while updateHeaderBackground and updateCurrentServerName expect it to be built already.
     */
    private AccountHeader serverHeader = null;

    private Drawer mNavigationDrawer = null;

    /**
     * Rebuilt by getNavigationDrawer and handed to the header builder, which takes its profiles
     * from it.
     */
    private List<IProfile> serverList = new ArrayList<IProfile>();

    /**
     * Pixel size used for both width and height of every server icon made in createTab; read once
     * from application resources when the manager is constructed.
     */
    int size = FHomeApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.material_drawer_account_header_selected);

    public ToolbarManager() {
    }

    /**
     * Turns one connection into a header profile whose identifier is the connection id, so a later
     * header click can post that id in SwitchServerEvent. For a web socket server the login is
     * shown as the name line; otherwise the name stays empty and hidden, and only the connection
     * name shows in the email line.
     */
    public IProfile createTab(NetworkConnection connection, Activity activity) {
        boolean isOldTemplate = true;
        String userName = "";
        if (PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion())) {
            isOldTemplate = false;
            userName = connection.getLogin();
        }
        return new ProfileDrawerItem()
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withEmail(connection.getName()).withNameShown(!isOldTemplate).withName(userName)
                .withIcon(ImageCropService.instance().getMenuDrawable(connection, size, size))
                .withIdentifier(connection.getId())
                .withSelectedColor(ContextCompat.getColor(activity.getApplication(), R.color.dark_menu_beckground))
                .withSelectedTextColor(ContextCompat.getColor(activity.getApplication(), R.color.grey_text_menu));
    }

    /**
     * Builds the header from serverList and always appends the server-settings entry after the
     * servers. The activeProfile argument is not used in this body.
     */
    private AccountHeader getServerProfile(final Activity activity, Bundle savedInstanceState, long activeProfile) {
        serverHeader = new AccountHeaderBuilder()
                .withActivity(activity)
                .withProfileImagesVisible(true)
                .withTranslucentStatusBar(true)
                .withAccountHeader(R.layout.toolbar_header_view)
                .withProfiles(serverList)
                .withTextColor(ContextCompat.getColor(activity.getApplication(), R.color.white))
                .addProfiles(new ProfileSettingDrawerItem()
                        .withName(activity.getResources().getString(R.string.toolbar_server_settings))
                        .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                        .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_settings))
                        .withIdentifier(SERVER_SETTINGS_SUBMENU))
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // A click on the settings entry opens server settings; any other profile
                        // is a server, and its identifier, the connection id, is posted to switch
                        // to it.
                        if (profile.getIdentifier() == SERVER_SETTINGS_SUBMENU) {
                            EventBus.getDefault().post(new StartServerSettingsEvent());
                        }
                        else {
                            EventBus.getDefault().post(new SwitchServerEvent(profile.getIdentifier()));
                        }
                        // Returning false leaves the library's default handling of the profile
                        // change in place.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
        return serverHeader;
    }

    /**
     * Must run after getNavigationDrawer, since it reads serverHeader without a null check.
     */
    public void updateHeaderBackground(NetworkConnection currentConnection) {
        Log.d(TAG, "updateHeaderBackground()");
        final ImageView serverHeaderView = serverHeader.getHeaderBackgroundView();
        if (serverHeaderView != null) {
            serverHeaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Posting to the view runs the load on the UI thread after its pending layout, so the
            // cropped image is fitted to the view's final size.
            serverHeaderView.post(new Runnable() {
                @Override
                public void run() {
                    ImageCropService.instance().loadCroppedMenu(currentConnection, serverHeaderView);
                }
            });
        }
    }

    /**
     * The footer shows the version; a click sends a diagnostic report with the activity as
     * context.
     */
    private View getFooter(final Activity activity) {
        View footerView = new VersionView(FHomeApplication.context());
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendDiagnosticReport.send(activity);
            }
        });
        return footerView;
    }

    /**
     * Fills serverList, builds the header and item list, then the drawer, storing it in
     * mNavigationDrawer for the later update methods. Each call rebuilds everything and replaces
     * the previous drawer and header.
     */
    public Drawer getNavigationDrawer(final Activity activity, Bundle savedInstanceState, Toolbar toolbar) {
        // Falls back to -1 when the manager, its current connection or that connection's id is
        // missing; for example, a current connection with id 3 gives 3.
        long activeProfile = NetworkConnectionManager.instance() != null
                && NetworkConnectionManager.instance().getCurrentConnection() != null
                && NetworkConnectionManager.instance().getCurrentConnection().getId() != null ?
                NetworkConnectionManager.instance().getCurrentConnection().getId() : -1;
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.instance();
        if (networkConnectionManager != null) {
            try {
                List<NetworkConnection> connections = networkConnectionManager.getConnections();
                // Clearing first keeps repeated calls from adding each server twice; if the lookup
                // throws, the list stays empty or partly filled and the error is only logged.
                serverList.clear();
                if (CollectionUtils.isNotEmpty(connections)) {
                    for (NetworkConnection connection : connections) {
                        serverList.add(createTab(connection, activity));
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "error get all connection");
            }
        }

        // The manager is used here without the null check made above.
        NetworkConnection currentConnection = networkConnectionManager.getCurrentConnection();

        // Item order in this list is the order shown in the drawer: profile, editor, divider,
        // labels, optional password change, cloud, settings, divider, about.
        List<IDrawerItem> drawerItemList = new ArrayList<IDrawerItem>();

        drawerItemList.add(new PrimaryDrawerItem()
                .withName(activity.getResources().getString(R.string.toolbar_edit_profile))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_profile))
                .withIdentifier(EDIT_PROFILE).withSelectable(false));
        drawerItemList.add(new PrimaryDrawerItem()
                .withName(activity.getResources().getString(R.string.toolbar_editor))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_edit))
                .withIdentifier(EDITOR_MENU).withSelectable(false));
        drawerItemList.add(new DividerDrawerItem());
        // Its text depends on whether labels are currently hidden; see getLabelItem.
        drawerItemList.add(getLabelItem(activity));
        if (currentConnection != null) {
            // Password change appears only when the current server is not ranked LOWER than this
            // version, so an equal or newer version passes, and it also uses web sockets.
            Version minVersionOfChangePass = new Version("2.5.2");
            // password change needs a web socket server of at least this version
            if (new Version(currentConnection.getHomerVersion()).compareTo(minVersionOfChangePass) != Version.LOWER
                    && PanelManagerFactory.isServerWithWebSocket(NetworkConnectionManager.instance().getCurrentConnection().getHomerVersion())) {
                drawerItemList.add(getChangePassItem(activity));
            }
        }
        // Added first and removed again below when the panel manager does not use web sockets.
        drawerItemList.add(new PrimaryDrawerItem().withName(getNameForCloudItem(activity))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_cloud))
                .withIdentifier(TURN_CLOUD_MENU).withSelectable(false));
        drawerItemList.add(new PrimaryDrawerItem()
                .withName(activity.getResources().getString(R.string.toolbar_settings))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_settings))
                .withIdentifier(SETTINGS_MENU).withSelectable(false));
        drawerItemList.add(new DividerDrawerItem());
        drawerItemList.add(new PrimaryDrawerItem()
                .withName(activity.getResources().getString(R.string.toolbar_about))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_about))
                .withIdentifier(ABOUT_MENU).withSelectable(false));

        mNavigationDrawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withSliderBackgroundColor(ContextCompat.getColor(activity.getApplication(), R.color.dark_menu_beckground))
                .withSelectedItem(DELETE_FIRST_SELECTION)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .withAccountHeader(getServerProfile(activity, savedInstanceState, activeProfile))
                .withFooter(getFooter(activity))
                .withFooterClickable(true)
                .addDrawerItems(drawerItemList.toArray(new IDrawerItem[drawerItemList.size()]))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        if (iDrawerItem != null) {
                            if (iDrawerItem.getIdentifier() == EDIT_PROFILE) {
                                NavigationUtils.RequestEditServerActivity.startActivity(activity);
                            }
                            else if (iDrawerItem.getIdentifier() == SETTINGS_MENU) {
                                NavigationUtils.RequestUserSettingsActivity.startActivity(activity);
                            }
                            else if (iDrawerItem.getIdentifier() == 2) {
                                NavigationUtils.BrowserRequest.request(activity, "https://vendor.example/pl/system-bezprzewodowy.html");
                            }
                            else if (iDrawerItem.getIdentifier() == ABOUT_MENU) {
                                NavigationUtils.BrowserRequest.request(activity, "https://vendor.example/pl/system-bezprzewodowy.html");
                            }
                            else if (iDrawerItem.getIdentifier() == EDITOR_MENU) {
                                EventBus.getDefault().post(new StartEditorActivityEvent());
                            }
                            else if (iDrawerItem.getIdentifier() == CHANGE_PASS) {
                                EventBus.getDefault().post(new StartChangePassActivityEvent());
                            }
                            else if (iDrawerItem.getIdentifier() == SHOW_LABEL_MENU) {
                                // The label item is swapped for a fresh one at the same position,
                                // since its text is fixed when it is built.
                                mNavigationDrawer.removeItemByPosition(i);
                                // The stored setting is flipped before getLabelItem runs, so the
                                // new item reads the new state: hidden labels become shown and the
                                // item then offers to hide them, and the reverse. The event is
                                // sticky, so subscribers that register later still get the latest
                                // label state.
                                if (SettingsUtils.getInstance(activity).labelsAreHidden()) {
                                    EventBus.getDefault().postSticky(new ShowLabelEvent(true));
                                    SettingsUtils.getInstance(activity).setLabelsAreHidden(false);
                                }
                                else {
                                    EventBus.getDefault().postSticky(new ShowLabelEvent(false));
                                    SettingsUtils.getInstance(activity).setLabelsAreHidden(true);
                                }
                                mNavigationDrawer.addItemAtPosition(getLabelItem(activity), i);
                                mNavigationDrawer.resetDrawerContent();
                            }
                            else if (iDrawerItem.getIdentifier() == TURN_CLOUD_MENU) {
                                // The new item takes its text from the remote mode as it stands
                                // before TurnOnCloudEvent is handled; updateCloudItem refreshes
                                // the text later by identifier.
                                mNavigationDrawer.removeItemByPosition(i);
                                mNavigationDrawer.addItemAtPosition(getCloudItem(activity), i);
                                mNavigationDrawer.resetDrawerContent();
                                EventBus.getDefault().post(new TurnOnCloudEvent());
                            }
                        }
                        // Returning false leaves the drawer's default click handling, such as
                        // closing, in place.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(false)
                .build();
        // Cloud mode is offered only when the panel manager uses web sockets; otherwise the item
        // is dropped and the content refreshed.
        if (!EditorApplication.getPanelManager().isWebSocket()) {
            mNavigationDrawer.removeItem(TURN_CLOUD_MENU);
            mNavigationDrawer.resetDrawerContent();
        }
        mUsedCurrentServer = activeProfile;
        // The default toggle indicator is turned off and the custom hamburger icon is shown as the
        // home button instead.
        mNavigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        mNavigationDrawer.getActionBarDrawerToggle().setHomeAsUpIndicator(R.drawable.ic_hamburger_toolbar);
        return mNavigationDrawer;
    }

    /**
     * Chooses "turn off" text when remote mode is enabled for the current connection, otherwise
     * "turn on" text.
     */
    private String getNameForCloudItem(Context context) {
        boolean cloudActive = ConnectionUtils.isEnabledRemoteMode(NetworkConnectionManager.instance().getCurrentConnection());
        Log.d(TAG, String.format("getNameForCloudItem() cloudActive=%s", cloudActive));
        return context.getResources().getString(cloudActive ? R.string.toolbar_turn_off_cloud : R.string.toolbar_turn_on_cloud);
    }

    /**
     * Offers to show labels when they are hidden and to hide them otherwise; not selectable, so a
     * click acts as a command and leaves no highlight.
     */
    private PrimaryDrawerItem getLabelItem(Activity activity) {
        return (PrimaryDrawerItem)new PrimaryDrawerItem()
                .withName(activity.getResources().getString(SettingsUtils.getInstance(activity).labelsAreHidden() ? R.string.toolbar_show_label : R.string.toolbar_hide_label))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_label))
                .withIdentifier(SHOW_LABEL_MENU).withSelectable(false);
    }

    private PrimaryDrawerItem getChangePassItem(Activity activity) {
        return (PrimaryDrawerItem)new PrimaryDrawerItem()
                .withName(activity.getResources().getString(R.string.change_pass))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_pass))
                .withIdentifier(CHANGE_PASS).withSelectable(false);
    }

    /**
     * Same item as the one built inline in getNavigationDrawer, rebuilt so a replacement picks up
     * the current cloud text.
     */
    private PrimaryDrawerItem getCloudItem(Activity activity) {
        return (PrimaryDrawerItem)new PrimaryDrawerItem().withName(getNameForCloudItem(activity))
                .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_cloud))
                .withIdentifier(TURN_CLOUD_MENU).withSelectable(false);
    }

    /**
     * Replaces the header's profiles with the given list and re-adds the settings entry last, so
     * it stays after the servers. Nothing happens before the header is built.
     */
    public void updateToolbar(final List<IProfile> serverList, final Activity activity) {
        if (serverHeader != null) {
            // Header changes touch views, so they run on the UI thread even when this is called
            // from another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverHeader.clear();

                    // The loop iterates over a copy, so it works on a fixed snapshot even if the
                    // caller's list changes meanwhile.
                    List<IProfile> serverListClone = new ArrayList<IProfile>(serverList);
                    for(int i = 0; i < serverListClone.size(); i++) {
                        serverHeader.addProfiles(serverListClone.get(i));
                    }

                    ProfileSettingDrawerItem profileSettingDrawerItem = new ProfileSettingDrawerItem()
                            .withName(activity.getResources().getString(R.string.toolbar_server_settings))
                            .withSelectedColor(ContextCompat.getColor(activity.getApplication(), R.color.dark_menu_beckground))
                            .withTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.grey_text_menu))
                            .withIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_menu_settings))
                            .withIdentifier(SERVER_SETTINGS_SUBMENU);
                    serverHeader.addProfiles(profileSettingDrawerItem);
                }
            });
        }
    }

    /**
     * Changes the header selection only when a different profile is active; nothing happens while
     * the header is missing or has no active profile.
     */
    public void setActiveServer(long currentProfileId) {
        if (serverHeader != null && serverHeader.getActiveProfile() != null && serverHeader.getActiveProfile().getIdentifier() != currentProfileId) {
            serverHeader.setActiveProfile(currentProfileId);
        }
    }

    /**
     * Re-reads remote mode for the current connection and renames the cloud item on the UI thread.
     * The TimerTask is used only as a Runnable. The drawer must already be built.
     */
    public void updateCloudItem(final Activity context) {
        context.runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                String cloudName = getNameForCloudItem(context);
                Log.d(TAG, String.format("updateCloudItem() name=%s", cloudName));
                mNavigationDrawer.updateName(TURN_CLOUD_MENU, new StringHolder(cloudName));
            }
        });
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect the list the manager
     * holds.
     */
    public List<IProfile> getServerList() {
        return serverList;
    }

    /**
     * Requires the drawer built by getNavigationDrawer.
     */
    public boolean isOpened() {
        return mNavigationDrawer.isDrawerOpen();
    }

    public void hide() {
        mNavigationDrawer.closeDrawer();
    }

    /**
     * Puts the login in the active profile's email line, where createTab put the connection name,
     * then asks the header to redraw that profile; needs the header built and an active profile
     * present.
     */
    public void updateCurrentServerName(String userLogin) {
        IProfile activeProfile = serverHeader.getActiveProfile();
        activeProfile.withEmail(userLogin);
        serverHeader.updateProfile(activeProfile);
    }
}
