/*
 * Builds the navigation drawer's content: three menu rows between a header and a footer, and below
 * them a row of app tiles taken from a static list. A click on a menu row or a tile first asks the
 * inherited controller to close the drawer. A menu row then opens its screen through the
 * NavigationController, and a tile hands its package-name string to ApplicationUtil. Each tile
 * stores its package-name resource id as the view tag that onClick reads back. A tile's ripple and
 * its drawer-locking listener both receive touches through one TouchEventHandler.
 */
package ru.yandex.dictation.fragment.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.dictation.R;
import ru.yandex.dictation.adapter.NavigationMenuListAdapter;
import ru.yandex.dictation.fragment.AbstractControllerFragment;
import ru.yandex.dictation.util.ApplicationUtil;
import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.ViewUtil;
import ru.yandex.dictation.view.TouchEventHandler;
import ru.yandex.dictation.view.ripple.RippleDrawable;
import ru.yandex.dictation.view.ripple.RippleDrawableListViewTouchListener;

public class NavigationMenuFragment extends AbstractControllerFragment<NavigationController>
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Shared by every instance and filled once at class load; tiles are added in this order, each
     * giving an icon drawable, a title string and a package-name string resource.
     */
    private static final List<YandexAppItem> sYandexApps = new ArrayList<YandexAppItem>();
    static {
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_browser,
                R.string.yandex_browser, R.string.yandex_browser_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_navigator,
                R.string.yandex_navigator, R.string.yandex_navigator_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_disk,
                R.string.yandex_disk, R.string.yandex_disk_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_translate,
                R.string.yandex_translate, R.string.yandex_translate_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_city,
                R.string.yandex_city, R.string.yandex_city_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_maps,
                R.string.yandex_maps, R.string.yandex_maps_package));
        sYandexApps.add(new YandexAppItem(R.drawable.ic_yandex_metro,
                R.string.yandex_metro, R.string.yandex_metro_package));
    }

    public static NavigationMenuFragment newInstance() {
        NavigationMenuFragment f = new NavigationMenuFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ListView menuListView = (ListView) findView(R.id.menu_list);
        menuListView.setOnTouchListener(new RippleDrawableListViewTouchListener(menuListView));

        View headerView = inflater.inflate(R.layout.layout_navigation_header, menuListView, false);
        // Header and footer are added as not selectable, so taps on them never reach onItemClick.
        // They shift positions by one, which the list's getItemAtPosition accounts for, so
        // onMenuItemClicked still gets the right MenuItem.
        menuListView.addHeaderView(headerView, null, false);
        View footerView = inflater.inflate(R.layout.layout_navigation_footer, menuListView, false);
        menuListView.addFooterView(footerView, null, false);

        ListAdapter adapter = createNavigationListAdapter(menuListView);
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(this);

        // Tiles are added straight into this container rather than through an adapter, one
        // inflated view per list entry.
        ViewGroup yandexAppsContainer = (ViewGroup) findView(R.id.yandex_apps_container);
        populateYandexApps(inflater, yandexAppsContainer, sYandexApps);
    }

    private ListAdapter createNavigationListAdapter(ListView listView) {
        NavigationMenuListAdapter adapter = new NavigationMenuListAdapter(getActivity());

        // Each row's id reuses its title string resource id, and those ids are the case labels
        // onMenuItemClicked switches on.
        adapter.add(new MenuItem(R.string.command_examples, R.string.command_examples));
        adapter.add(new MenuItem(R.string.feedback, R.string.feedback));
        adapter.add(new MenuItem(R.string.settings, R.string.settings));

        return adapter;
    }

    private void populateYandexApps(LayoutInflater inflater, ViewGroup container, List<YandexAppItem> items) {
        for (YandexAppItem item : items) {
            View itemView = getYandexAppView(inflater, container, item);
            container.addView(itemView);
        }
    }

    private View getYandexAppView(LayoutInflater inflater, ViewGroup container, YandexAppItem item) {
        View itemView = inflater.inflate(R.layout.list_item_yandex_app, container, false);

        View yandexAppView = ViewUtil.findView(itemView, R.id.yandex_app);
        // The resource id is autoboxed to Integer here; onClick casts the tag back and resolves it
        // with getString.
        yandexAppView.setTag(item.getPackageNameResId());
        yandexAppView.setOnClickListener(this);

        ImageView imageView = ViewUtil.findView(itemView, R.id.yandex_app_icon);
        imageView.setImageResource(item.getIconResId());

        TextView nameView = ViewUtil.findView(itemView, R.id.yandex_app_name);
        nameView.setText(item.getTitleResId());

        // The ripple color comes from the theme attribute, and
        // ResourceUtil.COLOR_RIPPLE_BACKGROUND is passed as the fallback.
        RippleDrawable rd = RippleDrawable.createRipple(
                itemView,
                ResourceUtil.getColorFromAttributes(getActivity(), R.attr.Color_Ripple_Background, ResourceUtil.COLOR_RIPPLE_BACKGROUND)
        );
        final TouchEventHandler touchEventHandler = new TouchEventHandler();
        touchEventHandler.addOnTouchListener(rd);
        // Both listeners share the tile's single touch listener through the handler, so the ripple
        // and the drawer lock see the same events.
        touchEventHandler.addOnTouchListener(new DisallowInterceptTouchEventListener(itemView, controller));
        itemView.setOnTouchListener(touchEventHandler.makeTouchListener());

        return itemView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer is closed first, for any item, before the click is dispatched.
        controller.closeNavigationDrawer();

        // Only clicks from the menu list are acted on; other sources fall through.
        switch (parent.getId()) {
            case R.id.menu_list:
                onMenuItemClicked(parent, position);
                break;
            default:
                break;
        }
    }

    public void onMenuItemClicked(AdapterView<?> parent, int position) {
        MenuItem item = (MenuItem) parent.getItemAtPosition(position);
        // Ids other than the three registered rows are ignored.
        switch (item.getId()) {
            case R.string.command_examples:
                controller.openCommandExamples();
                break;
            case R.string.feedback:
                controller.openFeedback();
                break;
            case R.string.settings:
                controller.openSettings();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Closing happens for every click, including views that are not tiles.
        controller.closeNavigationDrawer();

        switch (v.getId()) {
            case R.id.yandex_app:
                Integer packageNameResId = (Integer) v.getTag();
                ApplicationUtil.openGooglePlay(getActivity(), getString(packageNameResId));
                break;
            default:
                break;
        }
    }

    /**
     * Locks the drawer on ACTION_DOWN and unlocks it on ACTION_UP or ACTION_CANCEL, so the drawer
     * stays put while a tile is being pressed.
     */
    private static class DisallowInterceptTouchEventListener implements View.OnTouchListener {

        /**
         * Weak references keep this listener from holding the tile or the controller reachable;
         * once either is cleared, events stop locking the drawer and are no longer forwarded.
         */
        private final WeakReference<View> mWeakView;
        private final WeakReference<NavigationController> mWeakController;

        public DisallowInterceptTouchEventListener(View view, NavigationController controller) {
            mWeakView = new WeakReference<View>(view);
            mWeakController = new WeakReference<NavigationController>(controller);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View view = mWeakView.get();
            NavigationController controller = mWeakController.get();

            if (view != null && controller != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        controller.lockNavigationDrawer();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        controller.unlockNavigationDrawer();
                        break;
                }
                // Forwarding to the tile's own onTouchEvent keeps its normal press handling;
                // onTouchEvent does not call the OnTouchListener, so this does not loop back here.
                view.onTouchEvent(event);
            }

            // Every event is reported as consumed, including after the references have been
            // cleared.
            return true;
        }

    }

}
