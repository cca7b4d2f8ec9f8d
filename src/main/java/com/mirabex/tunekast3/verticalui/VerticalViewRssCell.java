/*
 * Presents one RSS item in a vertical list as an image plus up to four lines of ellipsized text,
 * and on tap broadcasts an in-app intent describing where to go next. Callers fill the cell
 * through its setters once initialize has bound the child views. The click listener reads the
 * fields only at tap time, so the latest setter values are the ones sent. clearBlockData empties
 * the text and resets every field so the cell can be reused for another item.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

/**
 * Custom layout for RSS content list
 */
public class VerticalViewRssCell extends VerticalItemView {
    /**
     * Bound in initialize; every method that touches it assumes initialize has already run,
     * otherwise it is still null.
     */
    private EllipsizingTextView contentView;
    private ImageView imageView;
    /**
     * Item fields start empty and are read only when the cell is tapped; clearBlockData returns
     * them to empty.
     */
    private String url = "";
    private String source = "";
    private String guid = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    private String nextScreenTitle = "";

    public VerticalViewRssCell(final Context context) {
        super(context);
    }

    public VerticalViewRssCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewRssCell(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();

        imageView = (ImageView) findViewById( R.id.vertical_view_rss_image );
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        // Caps the summary at four lines, one more than the text-only RSS cell allows.
        contentView.setMaxLines(4);
        setClickable(true);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Sent through LocalBroadcastManager, so only receivers registered inside this
                // app's process get it; both branches put action_url and line2 and differ only in
                // the other extras.
                intent.setAction( "com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked" );

                // A YouTube item with a guid becomes a video episode: source "YouTube" (case
                // ignored) with guid "abc" goes here, while the same source with an empty guid, or
                // any other source, falls to the web branch, which carries the image url and md5
                // instead of the guid.
                if ( !TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid) ) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                }  else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("img_url", imgUrl);
                    intent.putExtra("img_md5", imgMd5);
                }

                LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        // Null or empty input falls back to a string resource, so the tap intent gets a non-empty
        // line2 after this setter; clearBlockData writes an empty string directly and skips this
        // fallback.
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setContentText(String text) {
        // Empty or null text hides the view with GONE so it gives up its space instead of leaving
        // a blank gap.
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(VISIBLE);
        }
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Method that set content text font size
     * 1: large, any other style: small
     *
     * @param viewStyle content view style
     */
    public void setContentStyle(int viewStyle) {
        switch (viewStyle) {
            case 1: {
                // getDimensionPixelSize already converts the dimension to whole pixels, so the
                // size is applied with COMPLEX_UNIT_PX to avoid scaling it a second time for
                // screen density.
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size) );
                break;
            }
            case 2: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size) );
                break;
            }
            case 3: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size) );
                break;
            }
            default: {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size) );
                break;
            }
        }
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();

        contentView.setText("");
        contentView.setVisibility(GONE);
        // Hands the image view to the inherited controller for a background refresh, so the
        // previous item's picture is dealt with when the cell is reused.
        controller.refreshImageBackground( imageView );

        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        this.imgUrl = "";
        this.imgMd5 = "";
    }
}
