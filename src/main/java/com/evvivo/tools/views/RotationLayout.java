package com.evvivo.tools.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationRegisterListener;

import java.util.ArrayList;

/**
 * RotationLayout is the Layout to help perform layouts for the different rotations and to correctly
 * layout native views like Optionmenus, etc. <br/>
 * <p>
 * The rotation has to be set from the user and can configure the auto-rotation feature.
 * </p>
 * 
 */
public class RotationLayout extends FrameLayout implements OrientationListener, IRotationLayoutInterface {

	/**
	 * Used for android Logs.
	 */
	private static final String TAG = "RotationLayout";

	/**
	 * The current context.
	 */
	private final Context ctx;

	/**
	 * Auto rotation.
	 */
	private boolean autoRotate = false;

	/**
	 * The current rotation int (0,1,2,3).
	 */
	private int rotation = 0;

	private boolean optionMenuShown = false;

	/**
	 * The frameLayout where option menu is added to.
	 */
	private FrameLayout optionMenuView;

	/**
	 * Registered listeners.
	 */
	private final ArrayList<RotationChangeListener> rotationChangeListeners;

	public RotationLayout(final Context context) {
		super(context);
		this.ctx = context;
		rotationChangeListeners = new ArrayList<RotationChangeListener>();
	}

	public RotationLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		rotationChangeListeners = new ArrayList<RotationChangeListener>();
	}

	/**
	 * Registers or unregisters the rotation layout at the given orientation register listener.
	 * 
	 * @param listen
	 *            true it registers the rotation layout, false it unregisters it
	 * @param orientationRegisterListener
	 *            the listener to register at
	 */
	private void registerAsOrientationListener(final boolean listen, OrientationRegisterListener orientationRegisterListener) {
		if (listen) {
			orientationRegisterListener.registerListener(this);
		} else {
			orientationRegisterListener.unregisterListener(this);
		}
	}

	@Override
	public void onDeviceAlignmentChanged(float[] rotationMatrix, float[] orientation, float intervalPitch) {
		// do nothing
	}

	@Override
	public void onRelativeDeviceOrientationChanged(int relativeRotation) {
		// only follow the device orientation while auto rotate is active
		if (autoRotate) {
			// relativeRotation is taken as the layout rotation unchanged and is expected to be in
			// the range 0 to 3.
			this.setRotation(relativeRotation);
		}
	}

	@Override
	public void onAbsoluteDeviceOrientationChanged(int newAbsoluteOrientation) {
		// do nothing
	}

	@Override
	public void onCompassAccuracyChanged(int accuracy) {
		// do nothing
	}

	/**
	 * Get current the rotation.
	 * 
	 * @return the current rotation
	 */
	@Override
	public int getLayoutRotation() {
		return rotation;
	}

	/**
	 * Sets the current rotation. It also auto inform the registered listeners.
	 * 
	 * @param rotation
	 *            the current rotation to set
	 */
	public void setRotation(int rotation) {
		// Listeners are notified only on an actual change, so setting the same value twice fires
		// no callback.
		if (this.rotation != rotation) {
			this.rotation = rotation;
			notifyRotationChangeListeners();
		}
	}

	/**
	 * Activates or deactivates auto rotate. Automatically registers the rotation
	 * layout when auto rotate is active and removes it if not.
	 * 
	 * @param rotate
	 *            true to activate auto rotate, false to deactivate it
	 * @param orientationRegisterListener
	 *            the listener to register at
	 */
	public void setAutorotate(boolean rotate, OrientationRegisterListener orientationRegisterListener) {
		// The flag is stored before registering so the first orientation callback already sees it.
		// Passing false unregisters this layout from the given register listener.
		this.autoRotate = rotate;
		registerAsOrientationListener(autoRotate, orientationRegisterListener);
	}

	/**
	 * @return true if there's currently an menu shown, false otherwise
	 */
	public boolean isMenuShown() {
		return optionMenuShown;
	}

	/**
	 * Sets the given view for the option menu.
	 * 
	 * @param menuView
	 *            the view to set.
	 * @param ctx
	 *            the context to set.
	 */
	public void setMenuView(View menuView, Context ctx) {
		// Any earlier menu container is emptied and removed first, so at most one container is
		// ever attached.
		if (optionMenuView != null) {
			optionMenuView.removeAllViews();
			removeView(optionMenuView);
		}

		// The same parameters are used both for the menu inside its container and for the
		// container itself. Both fill the width, wrap their height and sit at the bottom.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;

		// container for the menu, anchored at the bottom of the layout
		optionMenuView = new FrameLayout(ctx);
		optionMenuView.setBackgroundResource(android.R.drawable.menu_full_frame);
		optionMenuView.addView(menuView, lp);
		addView(optionMenuView, lp);

		optionMenuShown = true;
	}

	/**
	 * Removes the option menu view.
	 */
	public void removeMenuView() {
		if (optionMenuView != null) {
			optionMenuView.removeAllViews();
			removeView(optionMenuView);
			optionMenuView = null;
		}

		// This is cleared even when no menu was set.
		optionMenuShown = false;
	}

	/**
	 * Find the maximum values of views and returns it as measured dimension.
	 * 
	 * @see android.widget.FrameLayout#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int count = getChildCount();

		int maxHeight = 0;
		int maxWidth = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			// When getConsiderGoneChildrenWhenMeasuring is false, GONE children do not affect the
			// size.
			if (getConsiderGoneChildrenWhenMeasuring() || child.getVisibility() != View.GONE) {

				// For rotations 1 and 3 the width and height specs are swapped for the child, and
				// its measured size is swapped back. A child measuring 300 wide and 200 tall
				// counts as 200 wide and 300 tall for this layout.
				if (rotation == 1 || rotation == 3) {
					measureChildWithMargins(child, heightMeasureSpec, 0, widthMeasureSpec, 0);
					maxWidth = Math.max(maxWidth, child.getMeasuredHeight());
					maxHeight = Math.max(maxHeight, child.getMeasuredWidth());
				} else {
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
					maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
				}

			}
		}

		// Account for padding too
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		// Check against our foreground's minimum height and width
		final Drawable drawable = getForeground();
		if (drawable != null) {
			maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
			maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
		}

		Log.d(TAG, "WIDTH RotLayout MAXVALS2: width: " + maxWidth + " height: " + maxHeight);

		// resolveSize lets an EXACTLY or AT_MOST parent spec override or cap the computed maximum.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		Log.d(TAG, "Onlayout rotationlayout: " + rotation);

		try {
			// Rotations 1 and 3 swap the left/top and right/bottom bounds, so children are laid
			// out in the rotated frame. Bounds (0, 0, 480, 800) become (0, 0, 800, 480). Any other
			// value is laid out as if unrotated.
			switch (rotation) {
			case 0:
				super.onLayout(changed, l, t, r, b);
				break;
			case 1:
				super.onLayout(changed, t, l, b, r);
				break;
			case 2:
				super.onLayout(changed, l, t, r, b);
				break;
			case 3:
				super.onLayout(changed, t, l, b, r);
				break;
			default:
				super.onLayout(changed, l, t, r, b);
			}
		} catch (final Exception e) {
			// layout failures are ignored
		}
	}

	private void layoutChildren(final boolean changed, final int l, final int t, final int r, final int b) {
		final int count = getChildCount();

		if (changed) {
			for (int i = 0; i < count; i++) {
				final View view = getChildAt(i);
				view.layout(l, t, r, b);
			}
		}
	}

	@Override
	public void dispatchDraw(final Canvas canvas) {
		// The canvas transform here must match the coordinate mapping in rotateMotionEvent, or
		// touches land away from what is drawn. For rotation 1 the origin moves to the right edge
		// and the canvas turns 90 degrees clockwise.
		switch (rotation) {
		case 0:
			// do nothing, default value
			canvas.rotate(0);
			break;
		case 1:
			canvas.translate(this.getWidth(), 0);
			canvas.rotate(90);
			break;
		case 2:
			canvas.translate(this.getWidth(), this.getHeight());
			canvas.rotate(180);
			break;
		case 3:
			canvas.translate(0, this.getHeight());
			canvas.rotate(270);
			break;
		default:
			canvas.rotate(0);
			break;
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean gatherTransparentRegion(final Region region) {
		// The region is emptied before the superclass gathers transparent areas into it.
		final Rect rect = new Rect();
		region.set(rect);
		return super.gatherTransparentRegion(region);
	}

	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		// The dirty area is widened to the whole view. A child's dirty rect is in unrotated
		// coordinates, so taken alone it might not cover where the child is drawn after rotation.
		dirty.set(0, 0, getRight() - getLeft(), getBottom() - getTop());
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Each touch goes through rotateMotionEvent, so children receive coordinates in their own
		// unrotated frame. The event passed down is a new copy from MotionEvent.obtain, recycled
		// after dispatch; the caller's event is left unchanged.
		final MotionEvent rotated = rotateMotionEvent(ev);
		final boolean handled = super.dispatchTouchEvent(rotated);
		rotated.recycle();
		return handled;
	}

	/**
	 * Rotates the motion event.
	 * 
	 * @param ev
	 *            the event to rotate
	 * @return the rotated event
	 */
	public MotionEvent rotateMotionEvent(final MotionEvent ev) {
		// Maps screen coordinates into the layout's rotated frame. With rotation 1 and a width of
		// 480, a touch at (100, 50) becomes (50, 380).
		float newX = ev.getX();
		float newY = ev.getY();

		switch (rotation) {
		case 0:
			// no rotation
			break;
		case 1:
			newX = ev.getY();
			newY = getWidth() - ev.getX();
			break;
		case 2:
			newX = getWidth() - ev.getX();
			newY = getHeight() - ev.getY();
			break;
		case 3:
			newX = getHeight() - ev.getY();
			newY = ev.getX();
			break;
		default:
			break;
		}

		final MotionEvent newEv = MotionEvent.obtain(ev);
		newEv.setLocation(newX, newY);

		return newEv;
	}

	/**
	 * Rotates the motion event to the original coordinates.
	 * 
	 * @param ev
	 *            the event to rotate
	 * @return the rotated event
	 */
	public MotionEvent rotateMotionEventBack(final MotionEvent ev) {
		float newX = ev.getX();
		float newY = ev.getY();

		switch (rotation) {
		case 0:
			// no rotation
			break;
		case 1:
			newX = getWidth() - ev.getY();
			newY = ev.getX();
			break;
		case 2:
			newX = getWidth() - ev.getX();
			newY = getHeight() - ev.getY();
			break;
		case 3:
			newX = ev.getY();
			newY = getHeight() - ev.getX();
			break;
		default:
			break;
		}

		ev.setLocation(newX, newY);

		return ev;
	}

	/**
	 * Informs each registered listener about the rotation.
	 */
	private void notifyRotationChangeListeners() {
		// Listeners are called in registration order. A listener registered twice is called twice.
		for (final RotationChangeListener rcl : rotationChangeListeners) {
			rcl.onRotationLayoutChanged(rotation);
		}
	}

	/**
	 * Register a RotationChangeListener.
	 * 
	 * @param rotationChangeListener
	 *            the listener to register
	 */
	public void registerRotationListener(final RotationChangeListener rotationChangeListener) {
		// Duplicates are not checked, so the same listener can be added more than once.
		rotationChangeListeners.add(rotationChangeListener);
	}

	/**
	 * Unregister a RotationChangeListener.
	 * 
	 * @param rotationChangeListener
	 *            the listener to unregister
	 */
	public void unregisterRotationListener(final RotationChangeListener rotationChangeListener) {
		// Only the first matching registration is removed.
		rotationChangeListeners.remove(rotationChangeListener);
	}

	/**
	 * Listener to react on rotation changes.
	 * 
	 */
	public static interface RotationChangeListener {
		/**
		 * Called if the given rotation has changed.
		 * 
		 * @param rot
		 *            the current rotation
		 */
		void onRotationLayoutChanged(int rot);
	}
}
