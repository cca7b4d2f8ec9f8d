/*
 * A vertical-list block that shows the currently playing item as a page built by
 * CurrentMasterFactory from the last model loaded by the main activity's current-playing manager.
 * initialize registers the block for activity pause and resume and for updates from that manager.
 * Each update, like a successful poll in updateContent, posts to the controller's handler to mark
 * the block complete and refresh the list adapter. createView makes a sized, clickable container.
 * setupLoadingView shows the loading drawable, and setupCompleteView replaces it with the page. A
 * tap broadcasts the first item's action, texts and image data.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class CurrentMasterBlock
    extends BlockItem
    implements VerticalUiController.ActivityListener {
  @Inject
  private MirabexHttpUtils mirabexHttpUtils;

  @Inject
  private VerticalUiController controller;

  /**
   * Filled by createBlockPositions and kept so the first line can be flagged as the start of the
   * block.
   */
  private ArrayList<BlockLine> blockPositions;
  /**
   * Starts false; it becomes true only inside runnables posted to the controller's handler, after
   * poll data arrives or the manager reports an update.
   */
  private boolean              isComplete          = false;

  /**
   * Registered with the current-playing manager. The delivered model is not read here, because the
   * view code rereads getLastLoaded from the manager when it builds the page.
   */
  private RunnableWithParams<CurrentMaster> updateCurrentMaster =
                                   new RunnableWithParams<CurrentMaster>() {
                                     @Override
                                     public void run() {
                                       notifyUpdate();
                                     }
                                   };

  @Override
  public void initialize(Context context) {
    super.initialize(context);
    // Registering as an activity listener routes onResume and onPause to this block. The manager
    // listener turns every newly loaded current item into a notifyUpdate call.
    controller.registerActivityListener(this);
    controller.getMainActivity().getCurrentPlayingManager()
      .registerListener(updateCurrentMaster);
  }

  private boolean topSliderReady = false;

  @Override
  public boolean isComplete() {
    return isComplete;
  }

  @Override
  public VerticalItemView createView(VerticalViewFactory factory,
                                     BlockLine blockPosition) {
    VerticalItemView view = new VerticalItemView(context);

    // Both sizes come from the block's estimates via UiCalculations. They serve as the list layout
    // params and as the view's own size, which updateCompleteView reads back through getViewWidth
    // and getViewHeight when adding the page.
    int viewStartWidth = getNearlyWidth(factory.getUiCalculations());
    int viewStartHeight = getNearlyHeight(factory.getUiCalculations());

    AbsListView.LayoutParams layoutParams =
                                          new AbsListView.LayoutParams(
                                              viewStartWidth, viewStartHeight);
    view.setLayoutParams(layoutParams);
    view.setSize(viewStartWidth, viewStartHeight);
    view.initialize();

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CurrentMaster currentMaster =
                                    controller.getMainActivity()
                                      .getCurrentPlayingManager()
                                      .getLastLoaded();
        // Only the first item is used; a model that is not yet loaded or is empty makes the tap do
        // nothing.
        if (currentMaster != null && currentMaster.getSize() > 0) {
          CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);

          if (item != null) {
            Intent intent = new Intent();
            intent.setAction("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type",
              item.getCellAtmType());
            intent.putExtra("action_url", item.getCellAtmUrl());
            intent.putExtra("line1", item.getLine1());
            intent.putExtra("line2", item.getLine2());
            intent.putExtra("img_url", item.getCellImageUrl());
            intent.putExtra("img_md5", item.getCellImageMd5());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          }
        }
      }
    });

    return view;
  }

  @Override
  protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
    if (blockPosition == null || view == null) {
      return;
    }
    if (view != null) {
      view.setBackgroundResource(R.drawable.loading);
    }
    // This path builds the page without animation, so the null return listener is never run, since
    // only the animated branch calls it.
    updateCompleteView(blockPosition, false, null, view);

    // Only flips the initialized flag the first time; later calls just return.
    initializeCurrentMaster();
  }

  @Override
  protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
    if (view != null) {
      view.removeAllViews();
      view.setBackgroundResource(R.drawable.loading);
    }
  }

  /**
   * With animation false, the page is replaced at once. With it true, the current first child
   * fades out over 1000 ms, then a new page is built and faded in over 1000 ms, and returnListener
   * runs when the fade-in ends. On that path returnListener must therefore be non-null.
   */
  private void updateCompleteView(BlockLine blockPosition,
                                  boolean animation,
                                  final Runnable returnListener,
                                  final VerticalItemView view) {
    if (animation) {
      final Runnable fadeoutListener = new Runnable() {
        public void run() {
          view.removeAllViews();

          CurrentMaster currentMaster = controller.getMainActivity()
            .getCurrentPlayingManager().getLastLoaded();
          CurrentMasterFactory currentMasterFactory =
            new CurrentMasterFactory(context, currentMaster,
              controller.getCurrentMasterAtlasCache(), controller.getViewFactory()
                .getUiCalculations().getScreenWidth());

          // createPage(0) builds the first page from the last loaded model, using the atlas cache
          // and the screen width handed to the factory.
          final View page = currentMasterFactory.createPage(0);
          view.addView(page, view.getViewWidth(), view.getViewHeight());

          // fade in
          Animation anim = new AlphaAnimation(0.0f, 1.0f);
          anim.setDuration(1000);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
              returnListener.run();
            }
          });
          page.startAnimation(anim);
        }
      };

      // clear background view
      view.setBackgroundResource(0);

      // With no child to fade out, the new page is built immediately, so the whole transition
      // takes 1000 ms instead of 2000.
      if (view.getChildCount() > 0) {
        // fade out
        final View animatedView = view.getChildAt(0);
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            fadeoutListener.run();
          }
        });

        animatedView.startAnimation(anim);
      }
      else {
        fadeoutListener.run();
      }
      // Returns so the non-animated code below does not also run and add a second page.
      return;
    }

    // Removing the old page first keeps a single child in the container, which the animated path
    // relies on when it fades out getChildAt(0).
    view.removeAllViews();

    view.setBackgroundResource(0);

    CurrentMaster currentMaster =
                                controller.getMainActivity()
                                  .getCurrentPlayingManager()
                                  .getLastLoaded();
    CurrentMasterFactory currentMasterFactory =
                                              new CurrentMasterFactory(
                                                  context, currentMaster,
                                                  controller.getCurrentMasterAtlasCache(),
                                                  controller.getViewFactory()
                                                    .getUiCalculations()
                                                    .getScreenWidth());
    View page = currentMasterFactory.createPage(0);
    view.addView(page, view.getViewWidth(), view.getViewHeight());
  }

  /**
   * Set only by initializeCurrentMaster and never reset here. onResume and onPause act only once
   * it is true.
   */
  private volatile boolean initialized = false;

  private void initializeCurrentMaster() {
    if (!initialized) {
      initialized = true;
      LogFactory.get().i(CurrentMasterBlock.class, "pooling started");
    }
  }

  @Override
  public void updateContent(HandlerWrapper uiHandler) {
    // Polls the page's layout poll URL. A timeout or error clears firstCurrentMaster. Success
    // stores the data and posts completion to the controller's handler, so the flag change and
    // adapter refresh happen there. topSliderReady is set only on this path, not in notifyUpdate.
    String url = page.getLayoutPollUrl();
    mirabexHttpUtils.getCurrentMaster(url, uiHandler,
      new DataCallback<CurrentMaster>() {

        @Override
        public void onTimeout(SocketTimeoutException exception) {
          firstCurrentMaster = null;
        }

        @Override
        public void onReady(CurrentMaster data) {
          LogFactory.get().i(CurrentMasterBlock.class, "data received first");
          firstCurrentMaster = data;
          initializeCurrentMaster();

          controller.getHandler().post(new Runnable() {

            @Override
            public void run() {
              CurrentMasterBlock.this.isComplete = true;
              topSliderReady = true;
              controller.getAdapter().notifyDataSetChanged();
            }
          });

        }

        @Override
        public void onError(Exception e) {
          firstCurrentMaster = null;
        }
      });

  }

  private CurrentMaster firstCurrentMaster = null;

  private boolean resumed = false;

  @Override
  public void onResume(Activity activity) {
    // Before the first data or complete view has set initialized, resume and pause are ignored.
    if (initialized) {
      resumed = true;
      if (topSliderReady) {
        LogFactory.get().i(CurrentMasterBlock.class, "pooling resumed");
      }
    }
  }

  @Override
  public void onPause(Activity activity) {
    if (initialized) {
      LogFactory.get().i(CurrentMasterBlock.class, "pooling paused");
      resumed = false;
    }
  }

  /**
   * Posting to the controller's handler puts the flag change and adapter refresh on the same queue
   * that handles the poll result, whichever caller triggers the update.
   */
  public void notifyUpdate() {
    LogFactory.get().i(CurrentMasterBlock.class, "model updated");
    controller.getHandler().post(new Runnable() {

      @Override
      public void run() {
        CurrentMasterBlock.this.isComplete = true;
        controller.getAdapter().notifyDataSetChanged();
      }
    });
  }

  @Override
  public int getType() {
    return BlockTypes.TYPE_CURRENT_MASTER;
  }

  @Override
  public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
    blockPositions = super.createBlockPositions(uiCalculations);
    // Only the first line is flagged as the block start; an empty list leaves nothing flagged.
    if (blockPositions.size() > 0) {
      blockPositions.get(0).setBlockStart(true);
    }
    return blockPositions;
  }
}
