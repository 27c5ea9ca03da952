/*
 * Sizes a row illustration and gives it a list of drawables to show. The list depends on the app
 * language and on whether the illustration spans one width unit or more.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.ClickChangeImageView;

public class IllustrationBinder implements ItemBinder {
    private int widthUnits;

    public IllustrationBinder(int widthUnits) {
        this.widthUnits = widthUnits;
    }

    /**
     * Runs once per holder, since the holder only calls it when it first creates the view.
     */
    public void bindImages(ClickChangeImageView changeImageView) {
        int[] images;
        int[] imagesTab;
        // English uses two images per size; any other language value, including null, uses six
        // phone images and five pad images.
        if ("en".equalsIgnoreCase(AppConfig.language)) {
            images = new int[]{
                    AppResources.DrawableIds.talealbum_illust5_phone,
                    AppResources.DrawableIds.talealbum_illust6_phone,
            };
            imagesTab = new int[]{
                    AppResources.DrawableIds.talealbum_illust4_pad,
                    AppResources.DrawableIds.talealbum_illust5_pad,
            };
        } else {
            images = new int[]{
                    AppResources.DrawableIds.talealbum_illust1_phone,
                    AppResources.DrawableIds.talealbum_illust2_phone,
                    AppResources.DrawableIds.talealbum_illust3_phone,
                    AppResources.DrawableIds.talealbum_illust4_phone,
                    AppResources.DrawableIds.talealbum_illust5_phone,
                    AppResources.DrawableIds.talealbum_illust6_phone
            };
            imagesTab = new int[]{
                    AppResources.DrawableIds.talealbum_illust1_pad,
                    AppResources.DrawableIds.talealbum_illust2_pad,
                    AppResources.DrawableIds.talealbum_illust3_pad,
                    AppResources.DrawableIds.talealbum_illust4_pad,
                    AppResources.DrawableIds.talealbum_illust5_pad,
            };
        }
        // Exactly one unit picks the phone set; any other count, such as 2, picks the pad set.
        changeImageView.setImages(widthUnits == 1 ? images : imagesTab);
        // Each unit is 175 scaled pixels, truncated; with scale 2.0 and widthUnits 2 the view is
        // 700 by 350.
        int unitWidth = (int) (AppConfig.scale * 175);
        int unitHeight = (int) (AppConfig.scale * 175);
        changeImageView.setLayoutParams(new LinearLayout.LayoutParams(unitWidth * widthUnits, unitHeight));
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindIllustration(this);
    }
}
