/*
 * Shows a favorite toggle for the side menu's current path and flips that path's favorite status
 * on each tap. The constructor reads the menu's favorite state once, to choose visibility and the
 * starting icon. After that, toggleFavorite keeps the icon in step by checking the Favorites store
 * on every click rather than the state read at construction.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.SideMenu;

public class FavoriteHolder {

    private final Context context;
    private final ImageView favoriteView;

    FavoriteHolder(Context context, View parent) {
        this.context = context;
        favoriteView = (ImageView) parent.findViewById(R.id.imagePathFavorite);

        // INACTIVE and ACTIVE wire the same click handler and differ only in the starting icon;
        // GONE hides the view and attaches no listener.
        switch (SideMenu.getInstance().getFavoriteState(context)) {
            case INACTIVE:
                favoriteView.setVisibility(View.VISIBLE);
                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The path is read at click time, not at construction, so the toggle acts
                        // on whatever path the menu holds when tapped.
                        toggleFavorite(context, favoriteView,
                                SideMenu.getInstance().getPath());
                    }
                });
                favoriteView.setImageResource(
                        SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconInactiveRes);
                break;
            case ACTIVE:
                favoriteView.setVisibility(View.VISIBLE);
                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFavorite(context, favoriteView,
                                SideMenu.getInstance().getPath());
                    }
                });
                favoriteView.setImageResource(
                        SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconActiveRes);
                break;
            case GONE:
                favoriteView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Toggle favorite status for path
     *  @param iView    favorite icon to adjust
     * @param mPath    favorite item
     */
    public static void toggleFavorite(Context context, ImageView iView, String mPath)
    {
        // The branch follows current membership in the store, not the icon, so a click still does
        // the right thing if the icon is out of step. Removing sends the "app_sub" event and
        // adding sends "app_add", each after the icon is swapped.
        if(Favorites.getInstance().isFavorite(context, mPath)){
            Favorites.getInstance().remove(context, mPath);
            iView.setImageResource(
                    SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconInactiveRes);
            AnalyticsTracker.getInstance().trackEvent(
                    "favorite", "app_sub",
                    null,null
            );
        }else{
            Favorites.getInstance().add(context, mPath);
            iView.setImageResource(
                    SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconActiveRes);
            AnalyticsTracker.getInstance().trackEvent(
                    "favorite", "app_add",
                    null,null
            );
        }
    }
}
