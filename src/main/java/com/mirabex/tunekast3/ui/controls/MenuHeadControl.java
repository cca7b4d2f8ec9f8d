/*
 * Builds the menu header. It finds the header layout and station image, makes a tap on either
 * broadcast a "web1" action with the station's website URL, sizes both views, and starts an
 * asynchronous logo load. The owning controller must be a MenuController, since both the click
 * handler and the logo loader cast the player to reach its data manager and image loader. The
 * loaded logo is decoded into a bitmap and posted to the player's handler before it is set on the
 * image view. Both paths read the station profile without a null check, so a profile has to be
 * loaded before setupView runs and before the header is tapped.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

public class MenuHeadControl extends UiControl {
    private ViewGroup layout;
    private ImageView stationImage;

    public MenuHeadControl(UiController player, int id) {
        super(player, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View parentView) {
        super.setupView(calculations, parentView);

        layout = (ViewGroup)parentView.findViewById(R.id.menu_header);
        stationImage = (ImageView)parentView
                .findViewById(R.id.menu_station_image);
        View.OnClickListener stationHeaderClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The URL is read at click time, so it follows whatever station profile is current
                // then, not the one present when the header was built.
                String url = ((MenuController)player).getDataManager()
                        .getStationProfile().getWebSiteUrl();
                Intent intent = new Intent();
                intent.setAction("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", "web1");
                intent.putExtra("action_url", url);
                LocalBroadcastManager.getInstance(v.getContext())
                        .sendBroadcast(intent);
            }
        };
        // The same listener goes on the header and on the logo, so a tap anywhere in the header
        // sends the same website action.
        layout.setOnClickListener(stationHeaderClick);
        stationImage.setOnClickListener(stationHeaderClick);

        calculations.setup(R.id.menu_header, layout);
        calculations.setup(R.id.menu_station_image, stationImage);
        // Called last, after stationImage is assigned, so the load callback never finds the field
        // unset.
        loadLogoImage();
    }

    private void loadLogoImage() {
        // Both the URL and its MD5 come from the current station profile. The image loader also
        // receives the player's handler alongside the callback.
        MenuController controller = (MenuController)player;
        String imageUrl = controller.getDataManager().getStationProfile()
                .getLogoUrl();
        String imgMd5 = controller.getDataManager().getStationProfile()
                .getLogoMd5();
        ImageLoader imageLoader = controller.getImageLoader();

        imageLoader.asyncLoadImage(imageUrl, "logo-icon",
                imgMd5, true, new ImageLoader.LoadedCallback() {
                    @Override
                    public void loaded(ImageLoader.ImageLoaderResult item) {
                        // A null result means the load failed; it is only logged, and the image
                        // view keeps whatever it showed before.
                        if (item != null) {
                            LogFactory.get().i(MenuController.class,
                                    "Logo image loaded");
                            // The raw image bytes are decoded here, before the post. Only the
                            // final setImageBitmap runs on the player's handler.
                            final Bitmap bitmap = MirabexAppUtils
                                    .loadNonPurgeableBitmap(item.getRawImage());
                            // If decoding yields null, nothing is posted and the image stays
                            // unchanged.
                            if (bitmap != null) {
                                player.getHandler().post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                stationImage
                                                        .setImageBitmap(bitmap);
                                            }
                                        });
                            }
                        } else {
                            LogFactory.get().i(MenuController.class,
                                    "Fail to load Logo image");
                        }
                    }
                }, player.getHandler());
    }

    @Override
    public String getName() {
        return "Menu Header";
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> map = new HashMap<String, View>();
        map.put("layout", this.layout);
        map.put("stationImage", this.stationImage);
        return map;
    }
}
