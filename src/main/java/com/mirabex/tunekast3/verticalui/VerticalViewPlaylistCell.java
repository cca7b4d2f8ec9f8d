/*
 * A playlist cell in the vertical list that holds the destination data set on it and, when tapped,
 * either broadcasts a click intent describing its target or switches station directly. Setters
 * fill the fields before a tap. initialize must run after the layout is inflated, so the title and
 * image views can be found. clearBlockData empties the string fields and drops the additional text
 * so a reused cell does not carry its previous item's data. The extras depend on contentType: the
 * podcast-episode type adds the episode id, text and show name; the station-switch type skips the
 * broadcast when the multistation helper reports multistation; every other type adds the display
 * text and next screen title.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell
    extends VerticalItemView {
  private TextView  titleView;
  private ImageView imageView;
  /**
   * The string fields start as empty strings, and clearBlockData resets them to empty strings
   * again.
   */
  private String    url                = "";
  private String    destType           = "";
  private String    viewText           = "";
  private SparseArray<String> additonalText = null;
  private String    nextScreenTitle    = "";
  private String    imgUrl             = "";
  private String    imgMd5             = "";
  /**
   * Not reset by clearBlockData, so it keeps its last value until setContentType is called again.
   */
  private int       contentType;

  public VerticalViewPlaylistCell(Context context) {
    super(context);
  }

  public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void initialize() {
    super.initialize();
    titleView = (TextView) findViewById(R.id.vertical_view_playlist_title);
    imageView = (ImageView) findViewById(R.id.vertical_view_playlist_image);
    setClickable(true);
    setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked");
        intent.putExtra("action_type", destType);
        intent.putExtra("action_url", url);
        intent.putExtra("img_url", imgUrl);
        intent.putExtra("img_md5", imgMd5);
        
        // podcast episode
        if ( contentType == 3) {
          // The episode id and show name are read through getAdditonalNotNull, so a missing key
          // gives an empty extra rather than null.
          intent.putExtra("item_id", getAdditonalNotNull(CommonCellItem.PODCAST_EPISODE_ID));
          intent.putExtra("line1", viewText);
          intent.putExtra("LINE_ADDITONAL_NAME", getAdditonalNotNull(CommonCellItem.PODCAST_SHOW));
        }
        // station switch: url holds the target station id
        else if ( contentType == 7 ) {
          // In multistation mode, no broadcast is sent and url is parsed as the target station id,
          // so "12" switches to station 12. A url that is not a decimal integer, such as "abc",
          // throws, is logged, and the tap does nothing.
          if ( controller.getChangeMultistationHelper().isMultistation())
          {
            intent = null;
            try {
              int stationId= Integer.parseInt(url);
              controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(), stationId);
            }
            catch (Exception ex)
            {
              LogFactory.get().e(VerticalViewPlaylistCell.class,"Fail to parse next station id");
            }
          }
          else {
            intent.putExtra("line1", viewText);
            intent.putExtra("line2", nextScreenTitle);
          }
        }
        else {
          intent.putExtra("line1", viewText);
          intent.putExtra("line2", nextScreenTitle);
        }
        // The intent is null only on the multistation switch path, where the station change
        // replaces the broadcast.
        if (intent != null)
          LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
    });
  }

  public void setTitleText(String text) {
    // Empty or null text hides the title with GONE so it takes no space, instead of showing a
    // blank line.
    if (TextUtils.isEmpty(text)) {
      titleView.setVisibility(View.GONE);
      titleView.setText("");
    }
    else {
      titleView.setText(text);
      titleView.setVisibility(View.VISIBLE);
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

  public void setViewText(String viewText) {
    this.viewText = viewText;
  }

  public void setNextScreenTitle(String nextScreenTitle) {
    this.nextScreenTitle = nextScreenTitle;
  }

  public void setContentType(int contentType) {
    this.contentType = contentType;
  }

  public void setImgMd5(String imgMd5) {
    this.imgMd5 = imgMd5;
  }

  public void setImgUrl(String imgUrl) {
    this.imgUrl = imgUrl;
  }

  /**
   * A missing array and a missing key both yield an empty string, so callers always get a non-null
   * value.
   */
  private String getAdditonalNotNull(int id) {
    if ( additonalText != null ) {
      String s = additonalText.get(id); 
      return s != null ? s : "";
    }
    else {
      return "";
    }
  }
  
  /**
   * Copies the entries instead of keeping the caller's array, so later changes to from do not
   * reach this cell. An existing array is cleared and reused; otherwise a new one is sized to
   * from. A null from leaves an empty array.
   */
  public void copyAdditonalText(SparseArray<String> from) {
    if ( additonalText != null )
    {
      additonalText.clear();
    }
    else {
      additonalText = new SparseArray<String>(from != null ? from.size() : 0);
    }
    if ( from != null )
    {
      for ( int i =0; i < from.size(); i++ ) {
        // keyAt walks the source in ascending key order, so each append adds at the end of the
        // target.
        additonalText.append(from.keyAt(i), from.valueAt(i));
      }
    }
  }
  
  @Override
  public void clearBlockData() {
    super.clearBlockData();

    titleView.setText("");
    // Resetting the image is delegated to the controller instead of clearing the drawable here.
    controller.refreshImageBackground(imageView);
    url = "";
    destType = "";
    viewText = "";
    nextScreenTitle = "";
    imgUrl = "";
    if ( additonalText != null ) {
      additonalText.clear();
      additonalText = null;
    }
    imgMd5 = "";
  }

}
