/*
 * A horizontal pop-out menu that picks one icon out of several. The last child is the main button
 * at the left edge. Every other child is laid out to its right and slides out from behind it,
 * fading in, when the menu expands. Tapping an item collapses the menu, swaps that item's icon and
 * drawable-id tag with the main button's, and passes the new id to the listener. Each child's
 * MenuLayoutParams holds its animators and adds them once, during layout, to the two shared
 * AnimatorSets. So expand and collapse only move children that have been laid out at least once.
 */
package com.gardevik.cloudtplus.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.gardevik.cloudt.countapp.R;

/**
 * 浮动菜单
 *
 */
public class FloatingMenu extends ViewGroup {
    /**
     * Shared by every instance. They are created in the static block and handed to each
     * MenuLayoutParams, so all menus animate with the same curves.
     */
    private static Interpolator collapseInterpolator;
    private static Interpolator expandInterpolator;
    private static Interpolator alphaExpandInterpolator;
    private static final float COLLAPSED_PLUS_ROTATION = 0f;
    private static final float EXPANDED_PLUS_ROTATION = 90f + 45f;

    private static final int ANIMATION_DURATION = 300;

    /**
     * The main button. It is added last, so it is always the last child, and
     * onRightDirectionLayout finds it by that position. Its tag must be an Integer drawable id
     * because the item click handler unboxes it.
     */
    private ImageView flashControlView;
    private ImageView firstControlView;
    private ImageView secondControlView;
    private ImageView thirdControlView;

    static {
        expandInterpolator = new OvershootInterpolator();
        collapseInterpolator = new DecelerateInterpolator(3f);
        alphaExpandInterpolator = new DecelerateInterpolator();
    }

    // 消息响应对象
    private TurnLightLisenter turnLightLisenter;
    /**
     * Views made invisible while the menu is expanded and made visible again by collapse(). A null
     * array or null entries are skipped.
     */
    private View[] mAffectViews;

    /**
     * Each child's MenuLayoutParams adds its animators to this set, so the set plays every
     * registered child at once. The duration applies to all of them.
     */
    private AnimatorSet mExpandAnimation = new AnimatorSet().setDuration(ANIMATION_DURATION);

    private AnimatorSet mCollapseAnimation = new AnimatorSet().setDuration(ANIMATION_DURATION);

    /**
     * Checked during layout to place children in their expanded or collapsed pose. Flipped before
     * starting an animation, so repeated expand() or collapse() calls do not restart it.
     */
    private boolean isExpanded;
    /* 按钮之间的间距 */
    private float btnOffsetDistance;
    /**
     * Margin in px on each side of the children, added twice to both measured dimensions and used
     * as the main button's left edge.
     */
    private int shadowOffset;

    public FloatingMenu(Context context) {
        this(context, null);
    }

    public FloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMenu(context, attrs);
    }

    public FloatingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMenu(context, attrs);
    }

    public FloatingMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initMenu(context, attrs);
    }

    /**
     * 默认设置
     */
    private void initMenu(Context context, AttributeSet attrs) {
        // The 20dp gap between buttons becomes px here; at density 2 it is 40px.
        btnOffsetDistance = 20f;
        btnOffsetDistance = dp2px(btnOffsetDistance);
        createRootButton(context);
    }

    /**
     * 设置闪光灯响应对象
     *
     * @param turnLightLisenter 响应接口
     * @param affectViews       互斥View
     */
    public void setTurnLightLisenter(TurnLightLisenter turnLightLisenter, ImageView... affectViews) {
        // The varargs array is stored as given and is only read later by expand() and collapse().
        this.turnLightLisenter = turnLightLisenter;
        this.mAffectViews = affectViews;
    }

    /**
     * 设置点击事件
     *
     * @param itemControlView 要设置的动作
     */
    private void setItemClick(final ImageView itemControlView) {
        // The menu collapses first, so the item animates back behind the main button even as its
        // icon changes.
        itemControlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingMenu.this.collapse();

                // Swaps both icon and tag between the main button and the tapped item, so the tag
                // always matches the shown icon. The item then offers the previously selected
                // option.
                int tempInt = (Integer) flashControlView.getTag();
                flashControlView.setImageResource((Integer) itemControlView.getTag());
                flashControlView.setTag(itemControlView.getTag());
                itemControlView.setImageResource(tempInt);
                itemControlView.setTag(tempInt);

                // Receives the drawable id now on the main button, not the id of the item that was
                // tapped. The two are equal after the swap.
                if (turnLightLisenter != null) {
                    turnLightLisenter.selectStatues((Integer) flashControlView.getTag());
                }
            }
        });
    }

    private void createRootButton(Context context) {

        // 30dp icons with a 10dp shadow margin. At density 1 the icons are 30px and the margin is
        // 10px.
        int imageSize = (int) dp2px(30f);
        shadowOffset = (int) dp2px(10f);
        LayoutParams imageLayoutParam = new LayoutParams(imageSize, imageSize);

        firstControlView = new ImageView(context);
        firstControlView.setImageResource(R.drawable.__record_pdg);
        firstControlView.setTag(R.drawable.__record_pdg);
        setItemClick(firstControlView);

        secondControlView = new ImageView(context);
        secondControlView.setImageResource(R.drawable.__record_pdh);
        secondControlView.setTag(R.drawable.__record_pdh);
        setItemClick(secondControlView);

        thirdControlView = new ImageView(context);
        thirdControlView.setImageResource(R.drawable.__record_pdh_always);
        thirdControlView.setTag(R.drawable.__record_pdh_always);
        setItemClick(thirdControlView);

        // The main button starts with the auto icon selected. Tapping it only toggles the menu and
        // never swaps icons.
        flashControlView = new ImageView(context);
        flashControlView.setImageResource(R.drawable.__record_pdh_auto);
        flashControlView.setTag(R.drawable.__record_pdh_auto);
        flashControlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingMenu.this.toggle();
            }
        });
        // Four children share one LayoutParams object here, but generateLayoutParams wraps it in a
        // separate MenuLayoutParams for each child. Adding the main button last makes it the last
        // child.
        addView(firstControlView, imageLayoutParam);
        addView(secondControlView, imageLayoutParam);
        addView(thirdControlView, imageLayoutParam);
        addView(flashControlView, imageLayoutParam);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the parent's specs, and this view's own size then comes only
        // from the children's sum, ignoring the specs.
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
        onMeasureHorizontalDirection();
    }

    /**
     * 测量菜单长度
     */
    private void onMeasureHorizontalDirection() {
        // Widths of visible children are summed and the tallest height is kept. For four 30px
        // icons: width 120, height 30.
        int maxHeight = 0;
        int width = 0;
        for (int childNumber = 0; childNumber < getChildCount(); childNumber++) {
            View child = getChildAt(childNumber);
            if (child.getVisibility() == View.GONE)
                continue;
            maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
            width += child.getMeasuredWidth();
        }
        // The gaps count every child, GONE ones included. With 10px margin and 20px gap: 120 + 20
        // + 3*20 = 200, and height is 30 + 20 = 50.
        width += shadowOffset * 2 + (btnOffsetDistance * (getChildCount() - 1));
        setMeasuredDimension(adjustShootLength(width), maxHeight + shadowOffset * 2);
    }

    private int adjustShootLength(int value) {
        // Widens by 20% in integer math, so 200 becomes 240, leaving room for the overshoot
        // interpolator to push children past their resting place.
        return value * 12 / 10;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        onRightDirectionLayout(l, t, r, b);
    }

    /**
     * 布置菜单布局
     */
    private void onRightDirectionLayout(int l, int t, int r, int b) {

        // Half the height from the layout bounds is the shared vertical center for all children.
        int halfMenuHeight = (b - t) / 2;
        int collapsedLeft = shadowOffset;

        //root button
        View mainButtonView = getChildAt(getChildCount() - 1);
        // The main button sits at x = shadowOffset, vertically centered. The other children stack
        // to its right.
        mainButtonView.layout(collapsedLeft,
                halfMenuHeight - mainButtonView.getMeasuredHeight() / 2,
                collapsedLeft + mainButtonView.getMeasuredWidth(),
                halfMenuHeight + mainButtonView.getMeasuredHeight() / 2);

        // The first item starts one button width plus one gap after the main button. With 10px
        // margin, a 30px button and a 20px gap, that is 10 + 30 + 20 = 60.
        int currentLeft = (int) (collapsedLeft + (mainButtonView.getMeasuredWidth() + btnOffsetDistance));
        int childTop;
        for (int childNumber = 0; childNumber < getChildCount() - 1; childNumber++) {
            View child = getChildAt(childNumber);
            if (child.getVisibility() == View.GONE)
                continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            childTop = halfMenuHeight - childHeight / 2;
            child.layout(currentLeft, childTop, currentLeft + childWidth, halfMenuHeight + childHeight / 2);

            // When collapsed, translationX of -currentLeft moves the child's left edge to x = 0,
            // behind the main button. At the 60px slot this is -60.
            float xExpand = isExpanded ? 0f : -currentLeft;
            child.setTranslationX(xExpand);
            child.setAlpha(isExpanded ? 1f : 0f);

            // The child's own params carry its animators, so a later layout pass only updates their
            // translation, which runs between -currentLeft and 0 for this position.
            FloatingMenu.MenuLayoutParams params = (FloatingMenu.MenuLayoutParams) child.getLayoutParams();
            // The collapse animator runs translation from 0 to -currentLeft, and the expand
            // animator runs it back. Both are rebuilt on every layout, so the ranges follow gap or
            // child-size changes.
            params.collapseDirAnim.setFloatValues(COLLAPSED_PLUS_ROTATION, -currentLeft);
            params.expandDirAnim.setFloatValues(-currentLeft, COLLAPSED_PLUS_ROTATION);
            params.collapseDirAnim.setProperty(View.TRANSLATION_X);
            params.expandDirAnim.setProperty(View.TRANSLATION_X);
            params.setAnimationsTarget(child);

            // The next slot is this child's width plus the gap further right: 60 becomes 110, then
            // 160.
            currentLeft = (int) (currentLeft + (childWidth + btnOffsetDistance));
        }
    }

    /**
     * The value is used as px, with no dp conversion, unlike the default set in initMenu.
     */
    public void setBtnOffsetDistance(float btnOffsetDistance) {
        this.btnOffsetDistance = btnOffsetDistance;
        requestLayout();
    }

    /**
     * 添加一个按钮
     */
    public void addButton(ImageView view) {
        // Index 0 puts the new button first, at the slot right next to the main button, which
        // stays last.
        addView(view, 0);
        requestLayout();
    }

    /**
     * 添加按钮到倒数第二的位置
     */
    public void addButtonAtLast(ImageView view) {
        // Inserts just before the main button, so the new item takes the rightmost slot and the
        // main button stays last.
        addView(view, getChildCount() - 1);
        requestLayout();
    }

    /**
     * 删除一个按钮
     */
    public void removeButton(ImageView view) {
        // Unlike the add methods, no requestLayout is issued here.
        removeView(view);
    }

    // Each child gets its own MenuLayoutParams when it is added, even one added with plain params.
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FloatingMenu.MenuLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // The superclass params are wrapped, so only the width and height are kept.
        return new FloatingMenu.MenuLayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FloatingMenu.MenuLayoutParams(super.generateLayoutParams(attrs));
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return new FloatingMenu.MenuLayoutParams(super.generateLayoutParams(layoutParams));
    }

    public void collapse() {
        // Shows the mutually exclusive views even when the menu is already collapsed.
        if (mAffectViews != null) {
            for (View view : mAffectViews) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        collapse(false);
    }

    /**
     * Plays the collapse with zero duration and leaves the visibility of mAffectViews unchanged.
     */
    public void collapseImmediately() {
        collapse(true);
    }

    private void collapse(boolean immediately) {
        if (isExpanded) {
            isExpanded = false;
            // The duration is set on every call because an immediate collapse leaves it at 0.
            mCollapseAnimation.setDuration(immediately ? 0 : ANIMATION_DURATION);
            mCollapseAnimation.start();
            // Cancelling the other set stops a half-finished expand from also driving the same
            // properties.
            mExpandAnimation.cancel();

        }
    }

    public void toggle() {
        if (isExpanded) {
            collapse();
        } else {
            expand();
        }

    }

    public void expand() {
        // Hides the mutually exclusive views even when the menu is already expanded, which mirrors
        // collapse().
        if (mAffectViews != null) {
            for (View view : mAffectViews) {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (!isExpanded) {
            isExpanded = true;
            // Cancelling the collapse set first lets a tap during a collapse reverse the motion
            // from the current pose.
            mCollapseAnimation.cancel();
            mExpandAnimation.start();

        }
    }

    public float dp2px(float dp) {
        // Converts using this view's display metrics, e.g. 30dp at density 3 gives 90px.
        return TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources()
                        .getDisplayMetrics());

    }

    /**
     * 按钮的位置
     *
     */
    private class MenuLayoutParams extends LayoutParams {

        /**
         * Expand and collapse animators for translation and alpha. They get their targets and
         * translation ranges in onRightDirectionLayout, while alpha is fixed here as 0 to 1 or 1
         * to 0.
         */
        private ObjectAnimator expandDirAnim = new ObjectAnimator();

        private ObjectAnimator expandAlphaAnim = new ObjectAnimator();

        private ObjectAnimator collapseDirAnim = new ObjectAnimator();

        private ObjectAnimator collapseAlphaAnim = new ObjectAnimator();

        /**
         * Guards against adding these animators to the shared sets again, since
         * setAnimationsTarget runs on every layout pass.
         */
        private boolean animationsSetToPlay;

        public MenuLayoutParams(LayoutParams source) {
            super(source);
            // Translation overshoots on expand and decelerates on collapse, while alpha
            // decelerates in both directions.
            expandDirAnim.setInterpolator(expandInterpolator);
            expandAlphaAnim.setInterpolator(alphaExpandInterpolator);
            collapseDirAnim.setInterpolator(collapseInterpolator);
            collapseAlphaAnim.setInterpolator(collapseInterpolator);
            collapseAlphaAnim.setProperty(View.ALPHA);
            collapseAlphaAnim.setFloatValues(1f, 0f);
            expandAlphaAnim.setProperty(View.ALPHA);
            expandAlphaAnim.setFloatValues(0f, 1f);

        }

        public void setAnimationsTarget(View view) {
            collapseAlphaAnim.setTarget(view);
            collapseDirAnim.setTarget(view);
            expandAlphaAnim.setTarget(view);
            expandDirAnim.setTarget(view);

            // Now that the animations have targets, set them to be played
            if (!animationsSetToPlay) {
                // Only the translation animators get a layer listener; the alpha animators run
                // alongside without one.
                addLayerTypeListener(expandDirAnim, view);
                addLayerTypeListener(collapseDirAnim, view);
                mCollapseAnimation.play(collapseAlphaAnim);
                mCollapseAnimation.play(collapseDirAnim);
                mExpandAnimation.play(expandAlphaAnim);
                mExpandAnimation.play(expandDirAnim);

                animationsSetToPlay = true;
            }

        }

        /**
         * 动画进行期间为视图启用硬件层，结束后关闭
         */
        private void addLayerTypeListener(Animator animator, final View view){
            // The view renders into a hardware layer while the slide runs, and the layer is
            // dropped when the animation ends.
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                }

            });
        }
    }
}
