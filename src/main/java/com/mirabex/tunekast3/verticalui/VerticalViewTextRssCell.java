/*
 * Shows a text-only RSS item of up to three ellipsized lines, with a loading image that stands in
 * for the text until content is ready, and on tap broadcasts an in-app intent naming the next
 * screen. initialize binds the views, applies the default left alignment and enters the loading
 * state. Callers then fill the fields, call setIsLoading(false) to reveal the text, and may change
 * alignment or font size. clearBlockData wipes the fields and text and hides the text again, ready
 * for reuse.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.EllipsizingTextView;

/**
 * Custom layout for RSS Text content list
 */
public class VerticalViewTextRssCell extends VerticalItemView {
    /**
     * Bound in initialize; every setter that touches it assumes initialize has already run.
     */
    private EllipsizingTextView contentView;
    private ImageView loadingImage;
    private String url = "";
    private String nextScreenTitle = "";
    private String source = "";
    private String guid = "";

    public VerticalViewTextRssCell(final Context context) {
        super(context);
    }

    public VerticalViewTextRssCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTextRssCell(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();

        loadingImage = (ImageView) findViewById( R.id.vertical_view_rss_loading );
        contentView = (EllipsizingTextView) findViewById(R.id.vertical_view_rss_content);
        contentView.setMaxLines(3);
        // 0 matches no case, so this picks the default branch: vertically centered, left aligned.
        setTextAlign(0);
        // Starts in the loading state, with the image shown and the text hidden until
        // setIsLoading(false) is called.
        setIsLoading(true);

        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction( "com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked" );
                // This value is always replaced by one of the branches below, because a second
                // putExtra with the same key overwrites the first.
                intent.putExtra("action_type", "web1");

                // Same rule as the image RSS cell: a case-insensitive "youtube" source with a
                // non-empty guid sends video_episode plus action_guid; anything else sends web1
                // with only the url and title, since this cell keeps no image fields.
                if ( !TextUtils.isEmpty(source) && "youtube".equalsIgnoreCase(source) && !TextUtils.isEmpty(guid) ) {
                    intent.putExtra("action_type", "video_episode");
                    intent.putExtra("line2", nextScreenTitle);
                    intent.putExtra("action_url", url);
                    intent.putExtra("action_guid", guid);
                }  else {
                    intent.putExtra("action_type", "web1");
                    intent.putExtra("action_url", url);
                    intent.putExtra("line2", nextScreenTitle);
                }

                LocalBroadcastManager.getInstance( getContext() ).sendBroadcast(intent);
            }
        });
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        if (TextUtils.isEmpty(nextScreenTitle)) {
            this.nextScreenTitle = getContext().getString(R.string.default_title_for_rss_view_cell);
        } else {
            this.nextScreenTitle = nextScreenTitle;
        }
    }

    public void setContentText(String text) {
        // Empty text hides the view with GONE; setIsLoading(false) later sets it VISIBLE again
        // whatever it holds, so the order of these two calls decides the final state.
        if (TextUtils.isEmpty(text)) {
            contentView.setVisibility(GONE);
            contentView.setText("");
        } else {
            contentView.setText(text);
            contentView.setVisibility(VISIBLE);
        }
    }

    public void setIsLoading(boolean isLoading) {
        // While loading, the text goes INVISIBLE rather than GONE, so it keeps its space and the
        // cell does not change height; once loaded, the loading image goes GONE and leaves the
        // layout.
        if ( isLoading ) {
            loadingImage.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

    public TextView getContentView() {
        return contentView;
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

    /**
     * Unlike setContentText this leaves visibility alone, so an empty string gives an empty but
     * still visible view.
     */
    public void setText(String text) {
        contentView.setText(text);
    }

    public ImageView getLoadingImage() {
        return loadingImage;
    }

    public void setTextAlign(int pageMasterTextAlign) {
        // 1 and any unknown value both give vertically centered left alignment; 2 centers on both
        // axes; 3 gives vertically centered right alignment.
        switch (pageMasterTextAlign) {
            case 1: {
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            }
            case 2: {
                contentView.setGravity(Gravity.CENTER);
                break;
            }
            case 3: {
                contentView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            }
            default: {
                contentView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            }
        }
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
                // Only style 1 gives the large size; the dimension is read in whole pixels and
                // applied with COMPLEX_UNIT_PX so it is not scaled again for density.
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

        url = "";
        source = "";
        guid = "";
        nextScreenTitle = "";
        // Hands the loading image to the inherited controller for a background refresh; the text
        // goes INVISIBLE, keeping its space, while the loading image's visibility is left as it
        // was.
        controller.refreshImageBackground( loadingImage );
        contentView.setVisibility(INVISIBLE);
    }
}
