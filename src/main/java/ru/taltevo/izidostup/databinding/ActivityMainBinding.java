/*
 * Binds the activity_main layout: one final, typed field per required child view, fourteen in all,
 * plus the LinearLayout root returned by getRoot. Both inflate methods inflate the layout and pass
 * its root to bind, which looks up every required view in a fixed order and calls the private
 * constructor only once all of them are present. Types differ by view: some fields are plain View,
 * TextView or LinearLayout, while power must be a PowerButton and ruDirect a SwitchCompat, since
 * each lookup result is cast to its field's type.
 */
package ru.taltevo.izidostup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.taltevo.izidostup.PowerButton;
import ru.taltevo.izidostup.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the view passed to bind, cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final ImageView bell;

  /**
   * Typed as plain View, so any view class under this ID passes the lookup's cast.
   */
  @NonNull
  public final View bellDot;

  @NonNull
  public final TextView channelBackup;

  @NonNull
  public final LinearLayout channelBox;

  @NonNull
  public final TextView channelMain;

  @NonNull
  public final TextView coverage;

  @NonNull
  public final TextView exceptionsHint;

  @NonNull
  public final LinearLayout exceptionsRow;

  /**
   * Found as a PowerButton; a layout that puts another view class under this ID makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final PowerButton power;

  @NonNull
  public final SwitchCompat ruDirect;

  @NonNull
  public final LinearLayout ruDirectRow;

  @NonNull
  public final TextView stateHint;

  @NonNull
  public final TextView stateTitle;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull ImageView bell, @NonNull View bellDot, @NonNull TextView channelBackup,
      @NonNull LinearLayout channelBox, @NonNull TextView channelMain, @NonNull TextView coverage,
      @NonNull TextView exceptionsHint, @NonNull LinearLayout exceptionsRow,
      @NonNull PowerButton power, @NonNull SwitchCompat ruDirect, @NonNull LinearLayout ruDirectRow,
      @NonNull TextView stateHint, @NonNull TextView stateTitle) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bell = bell;
    this.bellDot = bellDot;
    this.channelBackup = channelBackup;
    this.channelBox = channelBox;
    this.channelMain = channelMain;
    this.coverage = coverage;
    this.exceptionsHint = exceptionsHint;
    this.exceptionsRow = exceptionsRow;
    this.power = power;
    this.ruDirect = ruDirect;
    this.ruDirectRow = ruDirectRow;
    this.stateHint = stateHint;
    this.stateTitle = stateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for the three-argument inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attaching is done by the addView call below, so
    // with attachToParent true the parent must be non-null or a NullPointerException follows.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // If any lookup returns null, the break skips the return and falls to the code after the
    // block; id then still holds the ID of that first missing view, since each step writes id
    // before its lookup.
    missingId: {
      id = R.id.avatar;
      // findChildViewById searches the children of rootView, not rootView itself, and yields null
      // when nothing carries the ID.
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bell;
      ImageView bell = ViewBindings.findChildViewById(rootView, id);
      if (bell == null) {
        break missingId;
      }

      id = R.id.bellDot;
      View bellDot = ViewBindings.findChildViewById(rootView, id);
      if (bellDot == null) {
        break missingId;
      }

      id = R.id.channelBackup;
      TextView channelBackup = ViewBindings.findChildViewById(rootView, id);
      if (channelBackup == null) {
        break missingId;
      }

      id = R.id.channelBox;
      LinearLayout channelBox = ViewBindings.findChildViewById(rootView, id);
      if (channelBox == null) {
        break missingId;
      }

      id = R.id.channelMain;
      TextView channelMain = ViewBindings.findChildViewById(rootView, id);
      if (channelMain == null) {
        break missingId;
      }

      id = R.id.coverage;
      TextView coverage = ViewBindings.findChildViewById(rootView, id);
      if (coverage == null) {
        break missingId;
      }

      id = R.id.exceptionsHint;
      TextView exceptionsHint = ViewBindings.findChildViewById(rootView, id);
      if (exceptionsHint == null) {
        break missingId;
      }

      id = R.id.exceptionsRow;
      LinearLayout exceptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (exceptionsRow == null) {
        break missingId;
      }

      id = R.id.power;
      PowerButton power = ViewBindings.findChildViewById(rootView, id);
      if (power == null) {
        break missingId;
      }

      id = R.id.ruDirect;
      SwitchCompat ruDirect = ViewBindings.findChildViewById(rootView, id);
      if (ruDirect == null) {
        break missingId;
      }

      id = R.id.ruDirectRow;
      LinearLayout ruDirectRow = ViewBindings.findChildViewById(rootView, id);
      if (ruDirectRow == null) {
        break missingId;
      }

      id = R.id.stateHint;
      TextView stateHint = ViewBindings.findChildViewById(rootView, id);
      if (stateHint == null) {
        break missingId;
      }

      id = R.id.stateTitle;
      TextView stateTitle = ViewBindings.findChildViewById(rootView, id);
      if (stateTitle == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed, so every argument here is non-null.
      return new ActivityMainBinding((LinearLayout) rootView, avatar, bell, bellDot, channelBackup,
          channelBox, channelMain, coverage, exceptionsHint, exceptionsRow, power, ruDirect,
          ruDirectRow, stateHint, stateTitle);
    }
    // Resolves the ID of the missing view to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
