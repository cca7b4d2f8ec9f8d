/*
 * Shows a web link tile with an optional title and an image whose on-screen size can be set, and
 * on tap broadcasts an in-app intent carrying the stored destination type, url, titles and image
 * identifiers. Unlike the RSS cells, the action type is whatever the caller stored with
 * setDestType rather than one chosen from the item source. initialize must run before the setters
 * that touch the title view. clearBlockData resets all fields and hides the title so the cell can
 * be reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * Custom layout for WEB view content
 */
public class VerticalViewWebViewCell extends VerticalItemView {
    private TextView titleView = null;
    private ImageView imageView = null;
    private String url = "";
    private String destType = "";
    private String nextScreenTitle = "";
    private String line1 = "";
    private String imgUrl = "";
    /**
     * Width and height are kept as strings beside the image url but are not put into the tap
     * intent; the displayed size is set separately through setImageSize.
     */
    private String imgWidth = "";
    private String imgHeight = "";
    private String imgMd5 = "";

    public VerticalViewWebViewCell(final Context context) {
        super(context);
    }

    public VerticalViewWebViewCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewWebViewCell(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();

        titleView = (TextView) findViewById( R.id.vertical_view_webview_title );
        imageView = (ImageView) findViewById( R.id.vertical_view_webview_image );

        setClickable(true);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction( "com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked" );
                // An unset destType sends an empty action_type, since the field starts as, and is
                // reset to, an empty string.
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                intent.putExtra("line1", line1);
                intent.putExtra("line2", nextScreenTitle);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("img_md5", imgMd5);
                LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(intent);
            }
        });
    }

    public void setTitleText(String text) {
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(GONE);
            titleView.setText("");
        } else {
            titleView.setText(text);
            titleView.setVisibility(VISIBLE);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        if (TextUtils.isEmpty(nextScreenTitle)) {
            // Falls back to the web view's own default title resource, not the one the RSS cells
            // use.
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_web_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImageSize(int width, int height) {
        // Skips resizing until initialize has bound the image. The cast requires the image's
        // parent to be a RelativeLayout, and the sizes are pixels or LayoutParams constants such
        // as MATCH_PARENT; setting the params again makes the new size take effect.
        if ( imageView != null ) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = width;
            params.height = height;
            imageView.setLayoutParams(params);
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();

        titleView.setText("");
        titleView.setVisibility(GONE);

        // Hands the image view to the inherited controller for a background refresh so the
        // previous link's picture is dealt with on reuse.
        controller.refreshImageBackground(imageView);

        url = "";
        destType = "";
        line1 = "";
        imgUrl = "";
        imgWidth = "";
        imgHeight = "";
        nextScreenTitle = "";
        imgMd5 = "";
    }
}
