/*
 * Wraps the activity_profile layout in an object with nineteen final, typed fields, one per
 * required child view, and keeps the LinearLayout root for getRoot. Callers inflate through either
 * inflate method or pass an existing view to bind; both paths end in bind, which finds each
 * required view in turn and builds the object only when none is missing. Each field has the type
 * its lookup is cast to, such as EditText for keyInput, ProgressBar for progress and plain View
 * for devicesDivider.
 */
package ru.taltevo.izidostup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.taltevo.izidostup.R;

public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Filled from bind's rootView after a cast to LinearLayout; a root of another type fails the
   * cast with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accessCard;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView daysLeft;

  /**
   * Declared as plain View, so the lookup for this ID accepts any view class.
   */
  @NonNull
  public final View devicesDivider;

  @NonNull
  public final LinearLayout devicesRow;

  @NonNull
  public final TextView devicesValue;

  @NonNull
  public final TextView expiredNote;

  @NonNull
  public final TextView expiresLabel;

  @NonNull
  public final TextView expiresValue;

  @NonNull
  public final TextView keyButton;

  @NonNull
  public final EditText keyInput;

  @NonNull
  public final TextView keyResult;

  @NonNull
  public final TextView logout;

  @NonNull
  public final TextView payButton;

  /**
   * Cast to ProgressBar during bind, so the view under this ID must be a ProgressBar or a subclass
   * of it.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageView refreshButton;

  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout accessCard,
      @NonNull TextView accountName, @NonNull TextView avatar, @NonNull ImageView back,
      @NonNull TextView badge, @NonNull TextView daysLeft, @NonNull View devicesDivider,
      @NonNull LinearLayout devicesRow, @NonNull TextView devicesValue,
      @NonNull TextView expiredNote, @NonNull TextView expiresLabel, @NonNull TextView expiresValue,
      @NonNull TextView keyButton, @NonNull EditText keyInput, @NonNull TextView keyResult,
      @NonNull TextView logout, @NonNull TextView payButton, @NonNull ProgressBar progress,
      @NonNull ImageView refreshButton) {
    this.rootView = rootView;
    this.accessCard = accessCard;
    this.accountName = accountName;
    this.avatar = avatar;
    this.back = back;
    this.badge = badge;
    this.daysLeft = daysLeft;
    this.devicesDivider = devicesDivider;
    this.devicesRow = devicesRow;
    this.devicesValue = devicesValue;
    this.expiredNote = expiredNote;
    this.expiresLabel = expiresLabel;
    this.expiresValue = expiresValue;
    this.keyButton = keyButton;
    this.keyInput = keyInput;
    this.keyResult = keyResult;
    this.logout = logout;
    this.payButton = payButton;
    this.progress = progress;
    this.refreshButton = refreshButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached and gets no layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the inflater from attaching; addView below does it instead, and it
    // throws NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its ID can be reported.
    int id;
    // Lookups run in the order listed, and the first null one breaks out with id still set to its
    // ID. For example, if both keyInput and logout were missing, the error would name keyInput,
    // since its lookup comes first and the break ends the block before logout is tried.
    missingId: {
      id = R.id.accessCard;
      // Only descendants of rootView are searched; rootView itself is not matched, and null comes
      // back when no child has the ID.
      LinearLayout accessCard = ViewBindings.findChildViewById(rootView, id);
      if (accessCard == null) {
        break missingId;
      }

      id = R.id.accountName;
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.daysLeft;
      TextView daysLeft = ViewBindings.findChildViewById(rootView, id);
      if (daysLeft == null) {
        break missingId;
      }

      id = R.id.devicesDivider;
      View devicesDivider = ViewBindings.findChildViewById(rootView, id);
      if (devicesDivider == null) {
        break missingId;
      }

      id = R.id.devicesRow;
      LinearLayout devicesRow = ViewBindings.findChildViewById(rootView, id);
      if (devicesRow == null) {
        break missingId;
      }

      id = R.id.devicesValue;
      TextView devicesValue = ViewBindings.findChildViewById(rootView, id);
      if (devicesValue == null) {
        break missingId;
      }

      id = R.id.expiredNote;
      TextView expiredNote = ViewBindings.findChildViewById(rootView, id);
      if (expiredNote == null) {
        break missingId;
      }

      id = R.id.expiresLabel;
      TextView expiresLabel = ViewBindings.findChildViewById(rootView, id);
      if (expiresLabel == null) {
        break missingId;
      }

      id = R.id.expiresValue;
      TextView expiresValue = ViewBindings.findChildViewById(rootView, id);
      if (expiresValue == null) {
        break missingId;
      }

      id = R.id.keyButton;
      TextView keyButton = ViewBindings.findChildViewById(rootView, id);
      if (keyButton == null) {
        break missingId;
      }

      id = R.id.keyInput;
      EditText keyInput = ViewBindings.findChildViewById(rootView, id);
      if (keyInput == null) {
        break missingId;
      }

      id = R.id.keyResult;
      TextView keyResult = ViewBindings.findChildViewById(rootView, id);
      if (keyResult == null) {
        break missingId;
      }

      id = R.id.logout;
      TextView logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.payButton;
      TextView payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageView refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // All nineteen lookups succeeded by this point, so the constructor always receives non-null
      // views, in the same order as its parameters.
      return new ActivityProfileBinding((LinearLayout) rootView, accessCard, accountName, avatar,
          back, badge, daysLeft, devicesDivider, devicesRow, devicesValue, expiredNote, expiresLabel,
          expiresValue, keyButton, keyInput, keyResult, logout, payButton, progress, refreshButton);
    }
    // getResourceName converts the numeric ID to the view's full resource name before the
    // exception is thrown, so the message names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
