/*
 * An abstract scrolling list that lays out adapter items along one axis, vertical or horizontal
 * depending on isHorizontalStyle, and reuses their views as they scroll. Touch input moves
 * mTouchMode through down, tap, done-waiting, scroll and fling. Delayed runnables confirm taps,
 * long presses and clicks, but only while the view is still in the window it was in when they were
 * posted. trackMotionScroll moves the children, sends views that leave the visible area to
 * RecycleBin, and calls the subclass's fillGap, which gets new views through obtainView from the
 * adapter's getView and the scrap piles. Other parts draw the selector, run a popup text filter
 * over a Filterable adapter, and save and restore the scroll anchor so handleDataChanged can pick
 * a layout mode. Subclasses supply fillGap, findMotionRow, findMotionColumn, setSelectionInt and
 * the actual child layout.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug.ExportedProperty;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.android.internal.R;
import com.htc.htcjavaflag.HtcBuildFlag;


import java.util.ArrayList;
import java.util.List;

/**
 * Receives its own filter EditText's edits as a TextWatcher, filter results as a FilterListener,
 * global layouts to show or hide the filter popup, and touch mode changes to hide the selector.
 */
public abstract class HtcAbsListView2
  extends HtcAdapterView2<ListAdapter>
  implements TextWatcher, ViewTreeObserver.OnGlobalLayoutListener, Filter.FilterListener, ViewTreeObserver.OnTouchModeChangeListener
{
  /**
   * Values for mLayoutMode. This class assigns them as bare numbers: 1 and 3 force the start or
   * end for vertical lists, 7 and 8 do so for horizontal ones, 5 syncs to a remembered item, 2
   * sets a selection, 4 places the selection at a specific offset, and 0 is normal.
   */
  static final int LAYOUT_FORCE_BOTTOM = 3;
  static final int LAYOUT_FORCE_LEFT = 7;
  static final int LAYOUT_FORCE_RIGHT = 8;
  static final int LAYOUT_FORCE_TOP = 1;
  static final int LAYOUT_MOVE_SELECTION = 6;
  static final int LAYOUT_NORMAL = 0;
  static final int LAYOUT_SET_SELECTION = 2;
  static final int LAYOUT_SPECIFIC = 4;
  static final int LAYOUT_SYNC = 5;
  protected static final boolean PROFILE_FLINGING = false;
  protected static final boolean PROFILE_SCROLLING = false;
  /**
   * Values held in mTouchMode: -1 at rest, 0 finger down, 1 tap confirmed, 2 long-press wait over,
   * 3 dragging, 4 flinging. The code compares against the bare numbers rather than these names.
   */
  static final int TOUCH_MODE_DONE_WAITING = 2;
  static final int TOUCH_MODE_DOWN = 0;
  static final int TOUCH_MODE_FAST_SCROLL = 5;
  static final int TOUCH_MODE_FLING = 4;
  /**
   * A separate scale, used only for the local touch mode in onWindowFocusChanged and for
   * mLastTouchMode: 0 means the device is in touch mode, 1 means key navigation, and -1 means not
   * yet known.
   */
  private static final int TOUCH_MODE_OFF = 1;
  private static final int TOUCH_MODE_ON = 0;
  static final int TOUCH_MODE_REST = -1;
  static final int TOUCH_MODE_SCROLL = 3;
  static final int TOUCH_MODE_TAP = 1;
  private static final int TOUCH_MODE_UNKNOWN = -1;
  /**
   * Read by handleDataChanged during a sync: 2 always jumps to the end of the data, and 1 does so
   * only if the last visible item had reached the old item count.
   */
  public static final int TRANSCRIPT_MODE_ALWAYS_SCROLL = 2;
  public static final int TRANSCRIPT_MODE_DISABLED = 0;
  public static final int TRANSCRIPT_MODE_NORMAL = 1;
  /**
   * When true, ACTION_UP posts the click at once, leaves the item pressed, and remembers it in
   * mSelectedView so resetPressedStatus can clear it later, for example when window focus is lost.
   */
  private boolean delayActionUpTime;
  /**
   * When true, ACTION_UP also treats the done-waiting state (2) as a pending tap, so the pressed
   * flash and the click follow the same path as for states 0 and 1.
   */
  private boolean delayIncludeDoneWaiting;
  ListAdapter mAdapter;
  /**
   * When non-zero, obtainView sets it as the drawing-cache background of each newly created or
   * swapped-in child view; getSolidColor returns it as well.
   */
  private int mCacheColorHint;
  /**
   * Tracks whether children currently draw from their caches, so createScrollingCache and
   * clearScrollingCache turn the cache on and off exactly once per scroll.
   */
  boolean mCachingStarted;
  private ContextMenuInfo mContextMenuInfo;
  HtcAdapterView2<ListAdapter>.AdapterDataSetObserver mDataSetObserver;
  /**
   * Screen density, used to turn the popup's 20 dp offset into pixels.
   */
  private float mDensityScale;
  boolean mDrawSelectorOnTop;
  boolean mFastScrollEnabled;
  protected HtcFastScroller3 mFastScroller;
  private boolean mFiltered;
  /**
   * Horizontal scrolling only: once set by trackMotionScroll, each later horizontal move shifts
   * the children back so the first child's left edge is at zero. Each horizontal ACTION_DOWN
   * clears it.
   */
  private boolean mFixm;
  protected boolean mFlingProfilingStarted;
  protected FlingRunnable mFlingRunnable;
  int mGCTolerance;
  /**
   * Set while the scroll state is touch-scroll or fling, and cleared when the state goes idle, on
   * cancel, and on detach, focus or size changes. This class only flips it and writes a log line
   * when debug logging is on.
   */
  boolean mGcDisabled;
  int mHeightMeasureSpec;
  /**
   * Whether the view behind the selector is enabled; when it is false, onCreateDrawableState
   * strips the enabled state so the selector draws as disabled.
   */
  private boolean mIsChildViewEnabled;
  /**
   * Last state passed to the scroll listener; reportScrollStateChange acts only when a new state
   * differs from it.
   */
  private int mLastScrollState;
  /**
   * The touch mode (0 touch, 1 key) seen at the last window focus change. A difference from it on
   * regaining focus triggers resurrectSelection or hideSelector.
   */
  private int mLastTouchMode;
  /**
   * Integer.MIN_VALUE after each ACTION_DOWN means no move has been seen yet, so the first drag
   * step uses the whole delta from the anchor.
   */
  int mLastX;
  int mLastY;
  int mLayoutMode = 0;
  Rect mListPadding;
  /**
   * The touch-slop distance already travelled when dragging started. It is subtracted from later
   * deltas so the content does not jump by the slop.
   */
  int mMotionCorrection;
  /**
   * Adapter position of the item the current gesture is anchored to; a child index is found by
   * subtracting mFirstPosition.
   */
  int mMotionPosition;
  /**
   * Where trackMotionScroll expects the anchor child's edge to be after a move. If the child is
   * found elsewhere, it was stopped at an end or recycled, and the anchor is reset.
   */
  int mMotionViewNewLeft;
  int mMotionViewNewTop;
  /**
   * Edge of the anchor child when the gesture or fling step began; trackMotionScroll adds the
   * clamped delta to it to get the expected new edge.
   */
  int mMotionViewOriginalLeft;
  int mMotionViewOriginalTop;
  int mMotionX;
  int mMotionY;
  public OnScrollListener mOnScrollListener;
  boolean mOverScrollAnimationEnabled;
  private CheckForKeyLongPress mPendingCheckForKeyLongPress;
  protected CheckForLongPress mPendingCheckForLongPress;
  private Runnable mPendingCheckForTap;
  protected PerformClick mPerformClick;
  PopupWindow mPopup;
  /**
   * Holds the active and scrapped child views; obtainView draws from it and trackMotionScroll
   * feeds it.
   */
  final RecycleBin mRecycler;
  /**
   * Position to select again when the list leaves touch mode or regains focus; -1 means none, and
   * resurrectSelection then picks the first fully visible child.
   */
  int mResurrectToPosition;
  /**
   * Optional views whose visibility updateScrollIndicators toggles; only the pair for the current
   * axis is set by setScrollIndicators.
   */
  View mScrollDown;
  View mScrollLeft;
  private boolean mScrollProfilingStarted;
  View mScrollRight;
  View mScrollUp;
  boolean mScrollingCacheEnabled;
  int mSelectedLeft;
  int mSelectedTop;
  private View mSelectedView;
  /**
   * Extra space around the selector rectangle; setSelector sets all four to zero, and onMeasure
   * adds them into mListPadding.
   */
  int mSelectionBottomPadding;
  int mSelectionLeftPadding;
  int mSelectionRightPadding;
  int mSelectionTopPadding;
  Drawable mSelector;
  /**
   * Bounds where drawSelector paints the selector; an empty rect hides it.
   */
  Rect mSelectorRect;
  private boolean mSmoothScrollbarEnabled;
  boolean mStackFromBottom;
  EditText mTextFilter;
  private boolean mTextFilterEnabled;
  /**
   * Reused hit-test rect for pointToPosition, created on first use.
   */
  private Rect mTouchFrame;
  int mTouchMode;
  /**
   * Distance a finger must move before a drag becomes a scroll, scaled for the screen density.
   */
  private int mTouchSlop;
  private int mTranscriptMode;
  private VelocityListener mVelocityListener;
  private VelocityTracker mVelocityTracker;
  int mWidthMeasureSpec;

  /**
   * Code-only constructor: it sets the same field defaults as the attribute constructor, but
   * styles only the scrollbars, from the View styleable with no attribute set.
   */
  public HtcAbsListView2(Context context)
  {
    super(context);
    this.mDrawSelectorOnTop = false;
    this.mSelectorRect = new Rect();
    this.mRecycler = new RecycleBin();
    this.mSelectionLeftPadding = 0;
    this.mSelectionTopPadding = 0;
    this.mSelectionRightPadding = 0;
    this.mSelectionBottomPadding = 0;
    this.mListPadding = new Rect();
    this.mWidthMeasureSpec = 0;
    this.mHeightMeasureSpec = 0;
    this.mTouchMode = -1;
    this.mSelectedTop = 0;
    this.mSelectedLeft = 0;
    this.mSmoothScrollbarEnabled = true;
    this.mResurrectToPosition = -1;
    this.mContextMenuInfo = null;
    this.mLastTouchMode = -1;
    this.mScrollProfilingStarted = false;
    this.mFlingProfilingStarted = false;
    this.mLastScrollState = 0;
    this.mOverScrollAnimationEnabled = false;
    this.mGCTolerance = 4;
    this.mGcDisabled = false;
    this.delayActionUpTime = false;
    this.delayIncludeDoneWaiting = false;
    this.mSelectedView = null;
    this.mFixm = false;
    // Must run before attributes are read, because it sets defaults such as scrolling cache and
    // scrollbars that the attribute values then override.
    initAbsListView();
    TypedArray array = context.obtainStyledAttributes(R.styleable.View);
    initializeScrollbars(array);
    array.recycle();
  }

  public HtcAbsListView2(Context context, AttributeSet attrs)
  {
    // Delegates with a fixed default style attribute so a theme can style every instance.
    this(context, attrs, 16842858);
  }

  public HtcAbsListView2(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.mDrawSelectorOnTop = false;
    this.mSelectorRect = new Rect();
    this.mRecycler = new RecycleBin();
    this.mSelectionLeftPadding = 0;
    this.mSelectionTopPadding = 0;
    this.mSelectionRightPadding = 0;
    this.mSelectionBottomPadding = 0;
    this.mListPadding = new Rect();
    this.mWidthMeasureSpec = 0;
    this.mHeightMeasureSpec = 0;
    this.mTouchMode = -1;
    this.mSelectedTop = 0;
    this.mSelectedLeft = 0;
    this.mSmoothScrollbarEnabled = true;
    this.mResurrectToPosition = -1;
    this.mContextMenuInfo = null;
    this.mLastTouchMode = -1;
    this.mScrollProfilingStarted = false;
    this.mFlingProfilingStarted = false;
    this.mLastScrollState = 0;
    this.mOverScrollAnimationEnabled = false;
    this.mGCTolerance = 4;
    this.mGcDisabled = false;
    this.delayActionUpTime = false;
    this.delayIncludeDoneWaiting = false;
    this.mSelectedView = null;
    this.mFixm = false;
    initAbsListView();
    // Attributes are read from the AbsListView styleable by index: 0 selector, 1 draw-on-top, 2
    // stack-from-bottom, 3 scrolling cache, 4 text filter, 5 transcript mode, 6 cache color, 8
    // fast scroll, 9 smooth scrollbar.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AbsListView, defStyle, 0);
    Drawable selector = array.getDrawable(0);
    // With no selector attribute mSelector stays null, and onMeasure installs the default one
    // later.
    if (selector != null)
      setSelector(selector);
    this.mDrawSelectorOnTop = array.getBoolean(1, false);
    setStackFromBottom(array.getBoolean(2, false));
    setScrollingCacheEnabled(array.getBoolean(3, true));
    setTextFilterEnabled(array.getBoolean(4, false));
    setTranscriptMode(array.getInt(5, 0));
    setCacheColorHint(array.getColor(6, 0));
    // An attribute value of true makes setFastScrollEnabled throw, so inflating such a layout
    // fails.
    setFastScrollEnabled(array.getBoolean(8, false));
    setSmoothScrollbarEnabled(array.getBoolean(9, true));
    array.recycle();
  }

  /**
   * Key input goes to the filter only when filtering is enabled, the adapter is Filterable with a
   * non-null Filter, and the input method is not in fullscreen mode.
   */
  private boolean acceptFilter()
  {
    if ((this.mTextFilterEnabled) && ((getAdapter() instanceof Filterable)) && (((Filterable)getAdapter()).getFilter() != null))
    {
      // In fullscreen input mode the popup filter is refused, and the keys are left to normal list
      // handling.
      if (!((InputMethodManager)this.mContext.getSystemService("input_method")).isFullscreenMode())
        return true;
      return false;
    }
    return false;
  }

  /**
   * Builds the popup only once. It is neither focusable nor touchable, so the list keeps focus and
   * key input. The global layout listener is registered only once mPopup exists (here, and again on
   * reattach), which is why onGlobalLayout can use mPopup. The animation style is set on every call.
   */
  private void createTextFilter(boolean animateEntrance)
  {
    if (this.mPopup == null)
    {
      Context context = getContext();
      PopupWindow popup = new PopupWindow(context);
      LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
      this.mTextFilter = ((EditText)inflater.inflate(R.layout.typing_filter, null));
      this.mTextFilter.setRawInputType(177);
      this.mTextFilter.addTextChangedListener(this);
      popup.setFocusable(false);
      popup.setTouchable(false);
      popup.setInputMethodMode(2);
      popup.setContentView(this.mTextFilter);
      popup.setWidth(-2);
      popup.setHeight(-2);
      popup.setBackgroundDrawable(null);
      this.mPopup = popup;
      getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    if (animateEntrance)
    {
      this.mPopup.setAnimationStyle(R.style.Animation_TypingFilter);
      return;
    }
    this.mPopup.setAnimationStyle(R.style.Animation_TypingFilterRestore);
  }

  /**
   * Paints the selector only when shouldShowSelector allows it and the rect is non-empty, so
   * hideSelector and resetList hide it just by emptying the rect.
   */
  private void drawSelector(Canvas canvas)
  {
    if ((shouldShowSelector()) && (this.mSelectorRect != null) && (!this.mSelectorRect.isEmpty()))
    {
      Drawable selector = this.mSelector;
      selector.setBounds(this.mSelectorRect);
      selector.draw(canvas);
    }
  }

  /**
   * Returns the squared distance from the middle of the source edge facing the direction to the
   * middle of the opposite edge of dest; 17, 33, 66 and 130 are the left, up, right and down focus
   * directions named in the exception. Example: moving down from (0,0,10,10) to (0,20,10,30) goes
   * from (5,10) to (5,20), which gives 100.
   */
  static int getDistance(Rect source, Rect dest, int direction)
  {
    int sourceX;
    int sourceY;
    int destX;
    int destY;
    switch (direction)
    {
    case 17:
      sourceX = source.left;
      sourceY = source.top + source.height() / 2;
      destX = dest.right;
      destY = dest.top + dest.height() / 2;
      break;
    case 33:
      sourceX = source.left + source.width() / 2;
      sourceY = source.top;
      destX = dest.left + dest.width() / 2;
      destY = dest.bottom;
      break;
    case 66:
      sourceX = source.right;
      sourceY = source.top + source.height() / 2;
      destX = dest.left;
      destY = dest.top + dest.height() / 2;
      break;
    case 130:
      sourceX = source.left + source.width() / 2;
      sourceY = source.bottom;
      destX = dest.left + dest.width() / 2;
      destY = dest.top;
      break;
    default:
      throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
    }
    int deltaX = destX - sourceX;
    int deltaY = destY - sourceY;
    // Squared distance keeps the same order as the true distance and needs no square root, so it
    // is fine for picking the nearest view.
    return deltaY * deltaY + deltaX * deltaX;
  }

  /**
   * Shared setup for both constructors: the list takes focus in touch mode, draws itself so the
   * selector can paint, and shows a horizontal scrollbar but not a vertical one.
   */
  private void initAbsListView()
  {
    setFocusableInTouchMode(true);
    setWillNotDraw(false);
    setAlwaysDrawnWithCacheEnabled(false);
    setScrollingCacheEnabled(true);
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(true);
    // Touch slop and density are cached once here; startScrollIfNeeded and positionPopup read them
    // on every call.
    this.mTouchSlop = ViewConfiguration.get(this.mContext).getScaledTouchSlop();
    this.mDensityScale = getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * Offers the long press to the item long-click listener first, and otherwise opens a context
   * menu. Haptic feedback plays only when one of them handled it.
   */
  private boolean performLongPress(View child, int longPressPosition, long longPressId)
  {
    boolean handled = false;
    if (this.mOnItemLongClickListener != null)
      handled = this.mOnItemLongClickListener.onItemLongClick(this, child, longPressPosition, longPressId);
    if (!handled)
    {
      this.mContextMenuInfo = createContextMenuInfo(child, longPressPosition, longPressId);
      // Stores the menu info first so getContextMenuInfo returns it while the menu is built. It
      // calls the superclass directly, passing this list, which skips this class's own
      // showContextMenuForChild lookup.
      handled = super.showContextMenuForChild(this);
    }
    // Feedback type 0 is the standard long-press haptic, played only for a handled press.
    if (handled)
      performHapticFeedback(0);
    return handled;
  }

  /**
   * Places the filter popup just beyond the list's far edge, using screen coordinates from
   * getLocationOnScreen. The popup is shown the first time and only moved after that.
   */
  private void positionPopup()
  {
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int[] location = new int[2];
    getLocationOnScreen(location);
    int offset;
    if (isHorizontalStyle())
    {
      // The same arithmetic as the vertical case, applied to screen width, the list's left edge
      // and its width, plus 20 dp.
      offset = screenWidth - location[0] - getWidth() + (int)(20.0F * this.mDensityScale);
      // The popup is shown the first time; after that update moves it, and -1 for width and height
      // keeps its current size.
      if (!this.mPopup.isShowing())
      {
        this.mPopup.showAtLocation(this, 21, location[0], offset);
        return;
      }
      this.mPopup.update(location[0], offset, -1, -1);
      return;
    }
    // Offset from the screen bottom: the gap below the list plus 20 dp. Example: a 1920 px screen,
    // a list at y=200 that is 1000 px tall, and density 3 give 720 + 60 = 780.
    offset = screenHeight - location[1] - getHeight() + (int)(20.0F * this.mDensityScale);
    if (!this.mPopup.isShowing())
    {
      this.mPopup.showAtLocation(this, 81, location[0], offset);
      return;
    }
    this.mPopup.update(location[0], offset, -1, -1);
  }

  /**
   * Grows the rect outward by the selection paddings; while setSelector leaves them at zero, the
   * rect is just the child's bounds.
   */
  private void positionSelector(int left, int top, int right, int bottom)
  {
    this.mSelectorRect.set(left - this.mSelectionLeftPadding, top - this.mSelectionTopPadding, right + this.mSelectionRightPadding, bottom + this.mSelectionBottomPadding);
  }

  /**
   * Does nothing unless the window is visible (0), because a popup cannot be placed on a hidden
   * window. The entrance animation is used on this path.
   */
  private void showPopup()
  {
    if (getWindowVisibility() == 0)
    {
      createTextFilter(true);
      positionPopup();
      checkFocus();
    }
  }

  /**
   * Installs a fixed framework drawable as the selector when none was given; onMeasure calls this
   * lazily.
   */
  private void useDefaultSelector()
  {
    setSelector(getResources().getDrawable(17301602));
  }

  /**
   * With no adapter nothing is added. Otherwise each child is added only if its adapter item is
   * enabled, but every child is still searched for its own touchable descendants.
   */
  public void addTouchables(ArrayList<View> views)
  {
    int count = getChildCount();
    int firstPosition = this.mFirstPosition;
    ListAdapter adapter = this.mAdapter;
    if (adapter == null)
      return;
    for (int i = 0; ; i++)
    {
      if (i >= count)
        return;
      View child = getChildAt(i);
      // Child index i maps to adapter position mFirstPosition + i.
      if (adapter.isEnabled(firstPosition + i))
        views.add(child);
      child.addTouchables(views);
    }
  }

  public void afterTextChanged(Editable s)
  {
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  /**
   * Lets the input method talk to the hidden filter EditText as if it were this list, which
   * onCreateInputConnection depends on.
   */
  public boolean checkInputConnectionProxy(View view)
  {
    if (view == this.mTextFilter)
      return true;
    return false;
  }

  /**
   * Only this class's LayoutParams are accepted, because RecycleBin casts every child's params to
   * read viewType.
   */
  protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
  {
    if (params instanceof LayoutParams)
      return true;
    return false;
  }

  /**
   * Undoes createScrollingCache. Per-child caching is turned off only when the 0x2 bit of
   * mPersistentDrawingCache is clear, and a redraw is requested when the group is not always drawn
   * from cache.
   */
  protected void clearScrollingCache()
  {
    if (this.mCachingStarted)
    {
      setChildrenDrawnWithCacheEnabled(false);
      if ((0x2 & this.mPersistentDrawingCache) == 0)
        setChildrenDrawingCacheEnabled(false);
      if (!isAlwaysDrawnWithCacheEnabled())
        invalidate();
      this.mCachingStarted = false;
    }
  }

  /**
   * Does anything only while filtering: it empties the EditText, which calls onTextChanged with
   * empty text, clears the flag, and dismisses the popup.
   */
  public void clearTextFilter()
  {
    if (this.mFiltered)
    {
      this.mTextFilter.setText("");
      this.mFiltered = false;
      if ((this.mPopup != null) && (this.mPopup.isShowing()))
        dismissPopup();
    }
  }

  /**
   * In smooth mode each item counts as 100 units, and the extent is the number of units actually
   * on screen. Example: five children 100 px wide, the first at left -30 and the last ending at
   * 520 in a 480 px view, give 500 - 30 - 40 = 430. Without smooth mode the extent is 1.
   */
  protected int computeHorizontalScrollExtent()
  {
    int count = getChildCount();
    if (count > 0)
    {
      if (!this.mSmoothScrollbarEnabled)
        return 1;
      int extent = 100 * count;
      View firstChild = getChildAt(0);
      int left = firstChild.getLeft();
      int width = firstChild.getWidth();
      // The first child's hidden part lowers the extent; left is zero or negative when the child
      // is partly scrolled off.
      if (width > 0)
        extent += left * 100 / width;
      View lastChild = getChildAt(count - 1);
      int right = lastChild.getRight();
      int lastWidth = lastChild.getWidth();
      // The last child's overhang past the view's width lowers the extent in proportion to that
      // child's width.
      if (lastWidth > 0)
        extent -= 100 * (right - getWidth()) / lastWidth;
      return extent;
    }
    return 0;
  }

  /**
   * In smooth mode the offset is 100 units per item before the first visible one, plus the hidden
   * fraction of the first child. Example: first position 3 with left -25 and width 100 gives 325.
   */
  protected int computeHorizontalScrollOffset()
  {
    int firstPosition = this.mFirstPosition;
    int childCount = getChildCount();
    if ((firstPosition >= 0) && (childCount > 0))
    {
      // Item-count mode: the thumb jumps to 0 at the start and to itemCount at the end, and
      // otherwise uses the middle visible item, scaled into a position near mFirstPosition.
      if (!this.mSmoothScrollbarEnabled)
      {
        int itemCount = this.mItemCount;
        int index;
        if (firstPosition == 0)
          index = 0;
        else if (firstPosition + childCount == itemCount)
          index = itemCount;
        else
          index = firstPosition + childCount / 2;
        return (int)(firstPosition + childCount * ((float)index / itemCount));
      }
      View firstChild = getChildAt(0);
      int left = firstChild.getLeft();
      int width = firstChild.getWidth();
      // Clamped at 0 so a child pulled past the start never gives a negative offset.
      if (width > 0)
        return Math.max(firstPosition * 100 - left * 100 / width, 0);
    }
    return 0;
  }

  /**
   * 100 units per item to match the smooth extent and offset, or a raw item count otherwise.
   */
  protected int computeHorizontalScrollRange()
  {
    if (this.mSmoothScrollbarEnabled)
      return Math.max(100 * this.mItemCount, 0);
    return this.mItemCount;
  }

  /**
   * Vertical version of the horizontal extent, using tops, bottoms and heights.
   */
  protected int computeVerticalScrollExtent()
  {
    int count = getChildCount();
    if (count > 0)
    {
      if (!this.mSmoothScrollbarEnabled)
        return 1;
      int extent = 100 * count;
      View firstChild = getChildAt(0);
      int top = firstChild.getTop();
      int height = firstChild.getHeight();
      if (height > 0)
        extent += top * 100 / height;
      View lastChild = getChildAt(count - 1);
      int bottom = lastChild.getBottom();
      int lastHeight = lastChild.getHeight();
      if (lastHeight > 0)
        extent -= 100 * (bottom - getHeight()) / lastHeight;
      return extent;
    }
    return 0;
  }

  /**
   * Vertical version of the horizontal offset, using the first child's top and height.
   */
  protected int computeVerticalScrollOffset()
  {
    int firstPosition = this.mFirstPosition;
    int childCount = getChildCount();
    if ((firstPosition >= 0) && (childCount > 0))
    {
      if (!this.mSmoothScrollbarEnabled)
      {
        int itemCount = this.mItemCount;
        int index;
        if (firstPosition == 0)
          index = 0;
        else if (firstPosition + childCount == itemCount)
          index = itemCount;
        else
          index = firstPosition + childCount / 2;
        return (int)(firstPosition + childCount * ((float)index / itemCount));
      }
      View firstChild = getChildAt(0);
      int top = firstChild.getTop();
      int height = firstChild.getHeight();
      if (height > 0)
        return Math.max(firstPosition * 100 - top * 100 / height, 0);
    }
    return 0;
  }

  /**
   * Vertical range, in the same units as the vertical extent and offset.
   */
  protected int computeVerticalScrollRange()
  {
    if (this.mSmoothScrollbarEnabled)
      return Math.max(100 * this.mItemCount, 0);
    return this.mItemCount;
  }

  ContextMenuInfo createContextMenuInfo(View view, int position, long id)
  {
    return new HtcAdapterView2.AdapterContextMenuInfo(view, position, id);
  }

  /**
   * Starts cached drawing of children only when the scrolling cache is enabled and not already on;
   * startScrollIfNeeded and a touch that catches a fling call it.
   */
  protected void createScrollingCache()
  {
    if ((this.mScrollingCacheEnabled) && (!this.mCachingStarted))
    {
      setChildrenDrawnWithCacheEnabled(true);
      setChildrenDrawingCacheEnabled(true);
      this.mCachingStarted = true;
    }
  }

  /**
   * Safe to call before the popup exists; the popup object is kept for reuse.
   */
  void dismissPopup()
  {
    if (this.mPopup != null)
      this.mPopup.dismiss();
  }

  /**
   * Clips to the padding by hand and draws the selector below or above the children, as
   * mDrawSelectorOnTop says.
   */
  protected void dispatchDraw(Canvas canvas)
  {
    int saveCount = 0;
    // clip-to-padding and padding-not-null flags both set
    boolean clipToPadding = (0x22 & this.mGroupFlags) == 34;
    if (clipToPadding)
    {
      // The canvas is already shifted by the scroll, so the clip adds mScrollX and mScrollY to the
      // padding box.
      saveCount = canvas.save();
      int scrollX = this.mScrollX;
      int scrollY = this.mScrollY;
      canvas.clipRect(scrollX + this.mPaddingLeft, scrollY + this.mPaddingTop, scrollX + this.mRight - this.mLeft - this.mPaddingRight, scrollY + this.mBottom - this.mTop - this.mPaddingBottom);
      // Both bits are cleared while children draw so the superclass does not clip a second time;
      // they are restored afterwards.
      this.mGroupFlags = (0xFFFFFFDD & this.mGroupFlags);
    }
    // By default the selector is drawn first, so children with opaque backgrounds cover it.
    boolean drawSelectorOnTop = this.mDrawSelectorOnTop;
    if (!drawSelectorOnTop)
      drawSelector(canvas);
    super.dispatchDraw(canvas);
    if (drawSelectorOnTop)
      drawSelector(canvas);
    if (clipToPadding)
    {
      canvas.restoreToCount(saveCount);
      this.mGroupFlags = (0x22 | this.mGroupFlags);
    }
  }

  /**
   * Empty so that pressing the list does not press every child; the touch code presses just the
   * one item under the finger.
   */
  protected void dispatchSetPressed(boolean pressed)
  {
  }

  /**
   * The fast scroller, when present, draws after everything else, above the items and scrollbars.
   */
  public void draw(Canvas canvas)
  {
    super.draw(canvas);
    if (this.mFastScroller != null)
      this.mFastScroller.draw(canvas);
  }

  /**
   * Keeps the selector's pressed, focused and enabled look in line with the list's own drawable
   * state.
   */
  protected void drawableStateChanged()
  {
    super.drawableStateChanged();
    if (this.mSelector != null)
      this.mSelector.setState(getDrawableState());
  }

  /**
   * Lets subclasses keep trackMotionScroll from stopping at an end while a gap is showing; here it
   * always allows the stop.
   */
  boolean enableStopScrollNow()
  {
    return true;
  }

  /**
   * Called by trackMotionScroll after off-screen children are detached and the rest are shifted.
   * down is true when the content moved toward the start, so new items are needed at the end.
   */
  abstract void fillGap(boolean down);

  /**
   * Returns -1 with no children; if x hits no column, it returns the last visible position so a
   * drag past the end still has an anchor.
   */
  int findClosestMotionColumn(int x)
  {
    int childCount = getChildCount();
    if (childCount == 0)
      return -1;
    int motionColumn = findMotionColumn(x);
    if (motionColumn == -1)
      return childCount + this.mFirstPosition - 1;
    return motionColumn;
  }

  /**
   * Must return the adapter position at x, or a negative value for no hit, which callers check
   * with >= 0.
   */
  abstract int findMotionColumn(int x);

  /**
   * Vertical version of findMotionColumn: the adapter position at y, or a negative value.
   */
  abstract int findMotionRow(int y);

  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params)
  {
    return new LayoutParams(params);
  }

  public LayoutParams generateLayoutParams(AttributeSet attrs)
  {
    return new LayoutParams(getContext(), attrs);
  }

  /**
   * Hook returning 0. trackMotionScroll, resurrectSelection and updateScrollIndicators add it to
   * the bottom padding when deciding where content ends.
   */
  int getBottomBorderHeight()
  {
    return 0;
  }

  /**
   * Hook returning 0: extra room past the last child that trackMotionScroll allows before it
   * treats the end as reached.
   */
  int getBottomBoundary()
  {
    return 0;
  }

  /**
   * Full strength when items remain past the last visible one; otherwise the share of the fade
   * length by which the last child sticks out past the bottom padding. Example: height 800, no
   * padding, last bottom 820 and fade length 40 give 0.5.
   */
  protected float getBottomFadingEdgeStrength()
  {
    int count = getChildCount();
    float fadeEdge = super.getBottomFadingEdgeStrength();
    if (count != 0)
    {
      if (count + this.mFirstPosition - 1 < this.mItemCount - 1)
        return 1.0F;
      int bottom = getChildAt(count - 1).getBottom();
      int height = getHeight();
      float fadeLength = getVerticalFadingEdgeLength();
      // No overhang means nothing below, so the superclass strength is used.
      if (bottom > height - this.mPaddingBottom)
        return (bottom - height + this.mPaddingBottom) / fadeLength;
    }
    return fadeEdge;
  }

  public int getCacheColorHint()
  {
    return this.mCacheColorHint;
  }

  /**
   * trackMotionScroll compares this with the view height and recycles children only when they
   * overflow it.
   */
  int getChildrenTotalHeight()
  {
    int total = 0;
    for (int i = 0; i < getChildCount(); i++)
      total += getChildAt(i).getHeight();
    return total;
  }

  int getChildrenTotalWidth()
  {
    int total = 0;
    for (int i = 0; i < getChildCount(); i++)
      total += getChildAt(i).getWidth();
    return total;
  }

  protected ContextMenuInfo getContextMenuInfo()
  {
    return this.mContextMenuInfo;
  }

  /**
   * Subclasses may override this to supply their own fling behavior; onFling creates the runnable
   * lazily on the first fling.
   */
  FlingRunnable getDefaultFlingRunnable()
  {
    return new FlingRunnable();
  }

  /**
   * Reports the selected item's focus rect in this list's coordinates, so focus search goes from
   * the item and not the whole list.
   */
  public void getFocusedRect(Rect rect)
  {
    View view = getSelectedView();
    if (view != null)
    {
      view.getFocusedRect(rect);
      offsetDescendantRectToMyCoords(view, rect);
      return;
    }
    super.getFocusedRect(rect);
  }

  /**
   * Hook returning 0. trackMotionScroll uses header and footer counts to leave those positions out
   * of recycling.
   */
  int getFooterViewsCount()
  {
    return 0;
  }

  int getHeaderViewsCount()
  {
    return 0;
  }

  /**
   * Hook returning 0 for a left border inside the padding; the other three border hooks mirror it.
   */
  int getLeftBorderWidth()
  {
    return 0;
  }

  int getLeftBoundary()
  {
    return 0;
  }

  /**
   * Horizontal version of the top fade. Example: first child left -10, padding 0 and fade length
   * 40 give 0.25; when mFirstPosition > 0 the strength is always 1.
   */
  protected float getLeftFadingEdgeStrength()
  {
    int count = getChildCount();
    float fadeEdge = super.getLeftFadingEdgeStrength();
    if (count != 0)
    {
      if (this.mFirstPosition > 0)
        return 1.0F;
      int left = getChildAt(0).getLeft();
      float fadeLength = getHorizontalFadingEdgeLength();
      if (left < this.mPaddingLeft)
        return -(left - this.mPaddingLeft) / fadeLength;
    }
    return fadeEdge;
  }

  public int getListPaddingBottom()
  {
    return this.mListPadding.bottom;
  }

  public int getListPaddingLeft()
  {
    return this.mListPadding.left;
  }

  public int getListPaddingRight()
  {
    return this.mListPadding.right;
  }

  public int getListPaddingTop()
  {
    return this.mListPadding.top;
  }

  int getRightBorderWidth()
  {
    return 0;
  }

  int getRightBoundary()
  {
    return 0;
  }

  /**
   * Mirrors the bottom fade for the right edge, using the last child's right edge and the view
   * width.
   */
  protected float getRightFadingEdgeStrength()
  {
    int count = getChildCount();
    float fadeEdge = super.getRightFadingEdgeStrength();
    if (count != 0)
    {
      if (count + this.mFirstPosition - 1 < this.mItemCount - 1)
        return 1.0F;
      int right = getChildAt(count - 1).getRight();
      int width = getWidth();
      float fadeLength = getHorizontalFadingEdgeLength();
      if (right > width - this.mPaddingRight)
        return (right - width + this.mPaddingRight) / fadeLength;
    }
    return fadeEdge;
  }

  /**
   * Returns null with no items or no selection. A selection outside the visible range also gives
   * null, because getChildAt returns null for an out-of-range index.
   */
  @ExportedProperty
  public View getSelectedView()
  {
    if ((this.mItemCount > 0) && (this.mSelectedPosition >= 0))
      return getChildAt(this.mSelectedPosition - this.mFirstPosition);
    return null;
  }

  public Drawable getSelector()
  {
    return this.mSelector;
  }

  /**
   * Lets fading edges and caches assume an opaque background of the cache color hint.
   */
  public int getSolidColor()
  {
    return this.mCacheColorHint;
  }

  /**
   * Returns null unless filtering is enabled and the EditText has been created.
   */
  public CharSequence getTextFilter()
  {
    if ((this.mTextFilterEnabled) && (this.mTextFilter != null))
      return this.mTextFilter.getText();
    return null;
  }

  int getTopBorderHeight()
  {
    return 0;
  }

  int getTopBoundary()
  {
    return 0;
  }

  /**
   * Full strength while items sit before the first visible one; otherwise the share of the fade
   * length by which the first child is pulled above the top padding.
   */
  protected float getTopFadingEdgeStrength()
  {
    int count = getChildCount();
    float fadeEdge = super.getTopFadingEdgeStrength();
    if (count != 0)
    {
      if (this.mFirstPosition > 0)
        return 1.0F;
      int top = getChildAt(0).getTop();
      float fadeLength = getVerticalFadingEdgeLength();
      if (top < this.mPaddingTop)
        return -(top - this.mPaddingTop) / fadeLength;
    }
    return fadeEdge;
  }

  public int getTranscriptMode()
  {
    return this.mTranscriptMode;
  }

  /**
   * After the adapter changes, chooses mLayoutMode and the next selection for the following
   * layout. A pending sync is tried first (transcript jump, restore by selected id, or restore by
   * first position); then, in key mode, the old selection is clamped; the fallback clears the
   * selection and anchors at the start or end.
   */
  protected void handleDataChanged()
  {
    int count = this.mItemCount;
    if (count > 0)
    {
      if (this.mNeedSync)
      {
        this.mNeedSync = false;
        // Transcript mode 1 jumps to the end only if the last visible position had reached the old
        // item count, that is, the user was already at the bottom.
        if ((this.mTranscriptMode == 2) || ((this.mTranscriptMode == 1) && (this.mFirstPosition + getChildCount() >= this.mOldItemCount)))
        {
          if (isHorizontalStyle())
          {
            this.mLayoutMode = 8;
            return;
          }
          this.mLayoutMode = 3;
          return;
        }
        // Sync mode 0 restores by the selected item and mode 1 by the first visible item;
        // onRestoreInstanceState sets them.
        switch (this.mSyncMode)
        {
        case 0:
        {
          // In touch mode there is no selection, so the list just syncs to the remembered
          // position. Example: mSyncPosition 12 with 10 items becomes 9.
          if (isInTouchMode())
          {
            this.mLayoutMode = 5;
            this.mSyncPosition = Math.min(Math.max(0, this.mSyncPosition), count - 1);
            return;
          }
          // Keeps the restored selection only if the found position is itself selectable, without
          // moving to another item.
          int syncPosition = findSyncPosition();
          if ((syncPosition >= 0) && (lookForSelectablePosition(syncPosition, true) == syncPosition))
          {
            this.mSyncPosition = syncPosition;
            // SET_SELECTION is used only when both the width and height differ from the saved
            // size; otherwise the list syncs to the old offset.
            if ((this.mSyncHeight != getHeight()) && (this.mSyncWidth != getWidth()))
              this.mLayoutMode = 2;
            else
              this.mLayoutMode = 5;
            setNextSelectedPositionInt(syncPosition);
            return;
          }
          // No usable sync position: go on to the key-mode selection or the fallback below.
          break;
        }
        case 1:
          this.mLayoutMode = 5;
          this.mSyncPosition = Math.min(Math.max(0, this.mSyncPosition), count - 1);
          return;
        default:
          break;
        }
      }
      // In key mode, clamp the old selection into range and look for a selectable item, first
      // forward and then backward.
      if (!isInTouchMode())
      {
        int newPos = getSelectedItemPosition();
        if (newPos >= count)
          newPos = count - 1;
        if (newPos < 0)
          newPos = 0;
        int selectablePos = lookForSelectablePosition(newPos, true);
        if (selectablePos >= 0)
        {
          setNextSelectedPositionInt(selectablePos);
          return;
        }
        selectablePos = lookForSelectablePosition(newPos, false);
        if (selectablePos >= 0)
        {
          setNextSelectedPositionInt(selectablePos);
          return;
        }
      }
      else if (this.mResurrectToPosition >= 0)
      {
        // In touch mode with a resurrect position pending, the layout mode and selection are left
        // for resurrectSelection to settle later.
        return;
      }
    }
    // Fallback, also reached when the adapter is empty: force to the end when stacking from the
    // bottom, else to the start, using the axis-specific mode.
    if (isHorizontalStyle())
    {
      if (this.mStackFromBottom)
        this.mLayoutMode = 8;
      else
        this.mLayoutMode = 7;
    }
    else if (this.mStackFromBottom)
      this.mLayoutMode = 3;
    else
      this.mLayoutMode = 1;
    this.mSelectedPosition = -1;
    // Long.MIN_VALUE marks the row ids as having no item.
    this.mSelectedRowId = -9223372036854775808L;
    this.mNextSelectedPosition = -1;
    this.mNextSelectedRowId = -9223372036854775808L;
    this.mNeedSync = false;
    checkSelectionChanged();
  }

  public boolean hasTextFilter()
  {
    return this.mFiltered;
  }

  /**
   * Remembers where the selection was, preferring a pending next selection that differs from the
   * current one, so resurrectSelection can bring it back; then it clears the selection and empties
   * the selector rect.
   */
  void hideSelector()
  {
    if (this.mSelectedPosition != -1)
    {
      this.mResurrectToPosition = this.mSelectedPosition;
      if ((this.mNextSelectedPosition >= 0) && (this.mNextSelectedPosition != this.mSelectedPosition))
        this.mResurrectToPosition = this.mNextSelectedPosition;
      setSelectedPositionInt(-1);
      setNextSelectedPositionInt(-1);
      this.mSelectedTop = 0;
      this.mSelectedLeft = 0;
      this.mSelectorRect.setEmpty();
    }
  }

  /**
   * Marks the data as changed and remembers the sync anchor, so the next layout rebuilds every
   * child at the same scroll position.
   */
  public void invalidateViews()
  {
    this.mDataChanged = true;
    rememberSyncState();
    requestLayout();
    invalidate();
  }

  /**
   * The fast scroller is told before the client listener; both get the first visible position, the
   * number of visible children and the item count.
   */
  void invokeOnItemScrollListener()
  {
    if (this.mFastScroller != null)
      this.mFastScroller.onScroll(this, this.mFirstPosition, getChildCount(), this.mItemCount);
    if (this.mOnScrollListener != null)
      this.mOnScrollListener.onScroll(this, this.mFirstPosition, getChildCount(), this.mItemCount);
  }

  @ExportedProperty
  public boolean isFastScrollEnabled()
  {
    return this.mFastScrollEnabled;
  }

  /**
   * Hook for subclasses with a bounce effect. While it returns true, drags are not tracked and
   * scrap views keep their translation.
   */
  boolean isInBouncing()
  {
    return false;
  }

  protected boolean isInFilterMode()
  {
    return this.mFiltered;
  }

  @ExportedProperty
  public boolean isScrollingCacheEnabled()
  {
    return this.mScrollingCacheEnabled;
  }

  @ExportedProperty
  public boolean isSmoothScrollbarEnabled()
  {
    return this.mSmoothScrollbarEnabled;
  }

  @ExportedProperty
  public boolean isStackFromBottom()
  {
    return this.mStackFromBottom;
  }

  @ExportedProperty
  public boolean isTextFilterEnabled()
  {
    return this.mTextFilterEnabled;
  }

  protected boolean isVerticalScrollBarHidden()
  {
    return (this.mFastScroller != null) && (this.mFastScroller.isVisible());
  }

  /**
   * Shows the selected item as pressed for a key press, and schedules the key long-press check
   * when the list is long-clickable.
   */
  void keyPressed()
  {
    Drawable selector = this.mSelector;
    Rect selectorRect = this.mSelectorRect;
    if ((selector != null) && ((isFocused()) || (touchModeDrawsInPressedState())) && (selectorRect != null) && (!selectorRect.isEmpty()))
    {
      View child = getChildAt(this.mSelectedPosition - this.mFirstPosition);
      if (child != null)
      {
        // A child with focusable content handles the key itself, so neither it nor the list is
        // pressed.
        if (child.hasFocusable())
          return;
        child.setPressed(true);
      }
      setPressed(true);
      boolean longClickable = isLongClickable();
      Drawable current = selector.getCurrent();
      // A transition selector runs over the long-press timeout as a visual countdown, or is reset
      // when long press is not possible.
      if ((current != null) && ((current instanceof TransitionDrawable)))
      {
        if (longClickable)
          ((TransitionDrawable)current).startTransition(ViewConfiguration.getLongPressTimeout());
        else
          ((TransitionDrawable)current).resetTransition();
      }
      // No long-press check is posted while the data is changing, because the selected position
      // may no longer match an item.
      if ((longClickable) && (!this.mDataChanged))
      {
        if (this.mPendingCheckForKeyLongPress == null)
          this.mPendingCheckForKeyLongPress = new CheckForKeyLongPress();
        // The attach count is captured now so the runnable does nothing if the view is reattached
        // or the window loses focus before it fires.
        this.mPendingCheckForKeyLongPress.rememberWindowAttachCount();
        postDelayed(this.mPendingCheckForKeyLongPress, ViewConfiguration.getLongPressTimeout());
      }
    }
  }

  protected void layoutChildren()
  {
  }

  /**
   * Returns a view for the adapter position, passing a matching scrap view to getView for reuse. A
   * null result from getView throws.
   */
  View obtainView(int position)
  {
    View scrapView = this.mRecycler.getScrapView(position);
    View child;
    if (scrapView != null)
    {
      // Clears a leftover horizontal translation from an over-scroll effect, but not while
      // bouncing.
      if ((this.mOverScrollAnimationEnabled) && (scrapView.getTranslationX() != 0.0F) && (!isInBouncing()))
        scrapView.setTranslationX(0.0F);
      child = this.mAdapter.getView(position, scrapView, this);
      if (child == null)
        throw new RuntimeException("Illegal getView result, getView(" + position + ", scrapView, this) should not be null");
      // The adapter built a new view instead of filling the scrap one, so the scrap goes back into
      // the bin.
      if (child != scrapView)
      {
        this.mRecycler.addScrapView(scrapView);
        // Only views not taken from scrap get the cache color here.
        if (this.mCacheColorHint != 0)
          child.setDrawingCacheBackgroundColor(this.mCacheColorHint);
      }
    }
    else
    {
      child = this.mAdapter.getView(position, null, this);
      if (child == null)
        throw new RuntimeException("Illegal getView result, getView(" + position + ", scrapView, this) should not be null");
      if (this.mCacheColorHint != 0)
        child.setDrawingCacheBackgroundColor(this.mCacheColorHint);
    }
    return child;
  }

  /**
   * Horizontal version of shifting all children by an offset; trackMotionScroll uses it for every
   * horizontal step.
   */
  protected void offsetChildrenLeftAndRight(int offset)
  {
    for (int i = -1 + getChildCount(); ; i--)
    {
      if (i < 0)
        return;
      getChildAt(i).offsetLeftAndRight(offset);
    }
  }

  /**
   * Registers for touch mode changes on each attach, and registers the global layout listener
   * again when a filter popup already exists.
   */
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    ViewTreeObserver treeObserver = getViewTreeObserver();
    if (treeObserver != null)
    {
      treeObserver.addOnTouchModeChangeListener(this);
      if (this.mPopup != null)
      {
        // Removing before adding keeps the listener from being registered twice.
        treeObserver.removeOnGlobalLayoutListener(this);
        treeObserver.addOnGlobalLayoutListener(this);
      }
    }
  }

  protected int[] onCreateDrawableState(int extraSpace)
  {
    if (!this.mIsChildViewEnabled)
    {
      int enabledState = ENABLED_STATE_SET[0];
      // One extra slot is requested, then the enabled entry found from the end is covered by
      // shifting the later entries left.
      int[] state = super.onCreateDrawableState(extraSpace + 1);
      int enabledPos = -1;
      for (int i = state.length - 1; i >= 0; i--)
      {
        if (state[i] == enabledState)
        {
          enabledPos = i;
          break;
        }
      }
      // drop the enabled state so the selector is drawn as disabled
      if (enabledPos >= 0)
        System.arraycopy(state, enabledPos + 1, state, enabledPos, state.length - enabledPos - 1);
      return state;
    }
    return super.onCreateDrawableState(extraSpace);
  }

  /**
   * The input method talks to the filter EditText, created without the entrance animation; with
   * filtering disabled there is no input connection.
   */
  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    if (isTextFilterEnabled())
    {
      createTextFilter(false);
      return this.mTextFilter.onCreateInputConnection(outAttrs);
    }
    return null;
  }

  /**
   * Undoes onAttachedToWindow's listener registration and clears the scroll-time flag.
   */
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    ViewTreeObserver treeObserver = getViewTreeObserver();
    if (treeObserver != null)
    {
      treeObserver.removeOnTouchModeChangeListener(this);
      if (this.mPopup != null)
        treeObserver.removeOnGlobalLayoutListener(this);
    }
    if (this.mGcDisabled)
    {
      this.mGcDisabled = false;
      if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
        Log.d("Perf", "[HtcAbsListView2] Restore GC");
    }
  }

  /**
   * Once filtering ends with results and nothing selected, it clears the resurrect target so
   * resurrectSelection picks the first fully visible child.
   */
  public void onFilterComplete(int count)
  {
    if ((this.mSelectedPosition < 0) && (count > 0))
    {
      this.mResurrectToPosition = -1;
      resurrectSelection();
    }
  }

  /**
   * The runnable is created lazily, and the scroll state becomes fling (2) before scrolling
   * starts.
   */
  void onFling(int velocity)
  {
    if (this.mFlingRunnable == null)
      this.mFlingRunnable = getDefaultFlingRunnable();
    reportScrollStateChange(2);
    // Negated so the content follows the finger: a downward fling with positive velocity makes the
    // scroller value fall, and FlingRunnable turns that into a positive delta.
    this.mFlingRunnable.start(-velocity);
  }

  /**
   * Gaining focus in key mode with no selection brings a selection back; on any focus change,
   * every child is unpressed.
   */
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
  {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    if (this.mGcDisabled)
    {
      this.mGcDisabled = false;
      if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
        Log.d("Perf", "[HtcAbsListView2] Restore GC");
    }
    if ((gainFocus) && (this.mSelectedPosition < 0) && (!isInTouchMode()))
      resurrectSelection();
    unPressedUnSelectChildren(null);
  }

  /**
   * Handles mouse-wheel scrolling from pointer devices, and only while no touch gesture is
   * running.
   */
  public boolean onGenericMotionEvent(MotionEvent event)
  {
    if ((InputDevice.SOURCE_CLASS_POINTER & event.getSource()) != 0)
    {
      switch (event.getAction())
      {
      case MotionEvent.ACTION_SCROLL:
        if (this.mTouchMode == -1)
        {
          float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
          if (vscroll != 0.0F)
          {
            // The wheel value is scaled by the platform's vertical scroll factor and passed as
            // both the total and the step delta.
            int delta = (int)(vscroll * getVerticalScrollFactor());
            // trackMotionScroll returns false when it moved, so the event is consumed; at an end
            // it is passed on to the superclass.
            if (!trackMotionScroll(delta, delta))
              return true;
          }
        }
        break;
      default:
        break;
      }
    }
    return super.onGenericMotionEvent(event);
  }

  /**
   * Shows the popup again when the list becomes visible while filtering, and dismisses it when the
   * list is hidden.
   */
  public void onGlobalLayout()
  {
    if (isShown())
    {
      if ((this.mFiltered) && (this.mPopup != null) && (!this.mPopup.isShowing()))
        showPopup();
      return;
    }
    if (this.mPopup.isShowing())
    {
      dismissPopup();
      return;
    }
  }

  /**
   * Decides whether the list should take a gesture away from its children. A down only records the
   * anchor, and a move takes over once it passes the touch slop.
   */
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    int action = event.getAction();
    int x = (int)event.getX();
    int y = (int)event.getY();
    // The fast scroller gets the first chance to take the gesture.
    if ((this.mFastScroller != null) && (this.mFastScroller.onInterceptTouchEvent(event)))
      return true;
    switch (action)
    {
    case 0:
    {
      int motionPosition;
      if (isHorizontalStyle())
        motionPosition = findMotionColumn(x);
      else
        motionPosition = findMotionRow(y);
      // A down during a fling (4) does not re-anchor here; onTouchEvent handles that and turns it
      // into a drag.
      if ((this.mTouchMode != 4) && (motionPosition >= 0))
      {
        View child = getChildAt(motionPosition - this.mFirstPosition);
        if (isHorizontalStyle())
        {
          this.mMotionViewOriginalLeft = child.getLeft();
          this.mMotionX = x;
        }
        else
        {
          this.mMotionViewOriginalTop = child.getTop();
          this.mMotionY = y;
        }
        this.mMotionPosition = motionPosition;
        this.mTouchMode = 0;
        clearScrollingCache();
      }
      // Marks that no move has been seen since this down.
      this.mLastY = Integer.MIN_VALUE;
      this.mLastX = Integer.MIN_VALUE;
      break;
    }
    // Up ends the gesture and reports the idle scroll state.
    case 1:
      this.mTouchMode = -1;
      reportScrollStateChange(0);
      break;
    // A move is taken only while still in the down state; once it passes the slop,
    // startScrollIfNeeded switches to scroll and intercept returns true.
    case 2:
      switch (this.mTouchMode)
      {
      case 0:
        if (isHorizontalStyle())
        {
          if (startScrollIfNeeded(x - this.mMotionX))
            return true;
          return false;
        }
        if (startScrollIfNeeded(y - this.mMotionY))
          return true;
        return false;
      default:
        return false;
      }
    default:
      break;
    }
    return false;
  }

  /**
   * Center and Enter key releases click the selected item when the list is pressed and the
   * selection is in the adapter's range.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    switch (keyCode)
    {
    case 23:
    case 66:
      if ((isPressed()) && (this.mSelectedPosition >= 0) && (this.mAdapter != null) && (this.mSelectedPosition < this.mAdapter.getCount()))
      {
        View child = getChildAt(this.mSelectedPosition - this.mFirstPosition);
        performItemClick(child, this.mSelectedPosition, this.mSelectedRowId);
        setPressed(false);
        if (child != null)
          child.setPressed(false);
        return true;
      }
      break;
    default:
      break;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * mInLayout makes requestLayout ignore calls made while children are laid out.
   */
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    this.mInLayout = true;
    layoutChildren();
    this.mInLayout = false;
  }

  /**
   * Only installs the default selector and fills mListPadding; the superclass call and
   * setMeasuredDimension are left to subclasses.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (this.mSelector == null)
      useDefaultSelector();
    // mListPadding is the view padding plus the selection padding on each side; layout and scroll
    // code read it as the content inset.
    Rect listPadding = this.mListPadding;
    listPadding.left = (this.mSelectionLeftPadding + this.mPaddingLeft);
    listPadding.top = (this.mSelectionTopPadding + this.mPaddingTop);
    listPadding.right = (this.mSelectionRightPadding + this.mPaddingRight);
    listPadding.bottom = (this.mSelectionBottomPadding + this.mPaddingBottom);
  }

  /**
   * Restores the scroll anchor saved by onSaveInstanceState and marks the data as changed, so the
   * next layout runs handleDataChanged with a pending sync.
   */
  public void onRestoreInstanceState(Parcelable state)
  {
    SavedState savedState = (SavedState)state;
    super.onRestoreInstanceState(savedState.getSuperState());
    // Only the size on the scrolling axis is restored, matching what was saved.
    this.mDataChanged = true;
    if (isHorizontalStyle())
      this.mSyncWidth = savedState.width;
    else
      this.mSyncHeight = savedState.height;
    // A saved selected id syncs by that item (mode 0); otherwise a saved first-visible id syncs by
    // the first item (mode 1) and clears the selection.
    if (savedState.selectedId >= 0L)
    {
      this.mNeedSync = true;
      this.mSyncPosition = savedState.position;
      if (isHorizontalStyle())
      {
        this.mSpecificLeft = savedState.viewLeft;
        this.mSyncColumnId = savedState.selectedId;
      }
      else
      {
        this.mSpecificTop = savedState.viewTop;
        this.mSyncRowId = savedState.selectedId;
      }
      this.mSyncMode = 0;
    }
    else if (savedState.firstId >= 0L)
    {
      // A first-item sync has no selection, so both current and next selection are cleared first.
      setSelectedPositionInt(-1);
      setNextSelectedPositionInt(-1);
      this.mNeedSync = true;
      this.mSyncPosition = savedState.position;
      if (isHorizontalStyle())
      {
        this.mSpecificLeft = savedState.viewLeft;
        this.mSyncColumnId = savedState.firstId;
      }
      else
      {
        this.mSpecificTop = savedState.viewTop;
        this.mSyncRowId = savedState.firstId;
      }
      this.mSyncMode = 1;
    }
    // Reapplies a saved filter; setFilterText ignores null or empty text.
    setFilterText(savedState.filter);
    requestLayout();
  }

  /**
   * Saves enough to restore the scroll position: the selected item and its offset, or else the
   * first visible item, its id and its offset.
   */
  public Parcelable onSaveInstanceState()
  {
    dismissPopup();
    SavedState savedState = new SavedState(super.onSaveInstanceState());
    boolean haveChildren = getChildCount() > 0;
    long selectedId = getSelectedItemId();
    savedState.selectedId = selectedId;
    if (isHorizontalStyle())
      savedState.width = getWidth();
    else
      savedState.height = getHeight();
    // A selection takes priority, and firstId -1 tells onRestoreInstanceState to use the
    // selected-item path.
    if (selectedId >= 0L)
    {
      if (isHorizontalStyle())
        savedState.viewLeft = this.mSelectedLeft;
      else
        savedState.viewTop = this.mSelectedTop;
      savedState.position = getSelectedItemPosition();
      savedState.firstId = -1L;
    }
    else if (haveChildren)
    {
      // With no selection, the first child's adapter id and edge are stored as the anchor.
      View firstChild = getChildAt(0);
      if (isHorizontalStyle())
        savedState.viewLeft = firstChild.getLeft();
      else
        savedState.viewTop = firstChild.getTop();
      savedState.position = this.mFirstPosition;
      savedState.firstId = this.mAdapter.getItemId(this.mFirstPosition);
    }
    else
    {
      savedState.viewTop = 0;
      savedState.viewLeft = 0;
      savedState.firstId = -1L;
      savedState.position = 0;
    }
    // Filter text is saved only while a filter is active.
    savedState.filter = null;
    if (this.mFiltered)
    {
      EditText textFilter = this.mTextFilter;
      if (textFilter != null)
      {
        Editable filterText = textFilter.getText();
        if (filterText != null)
          savedState.filter = filterText.toString();
      }
    }
    return savedState;
  }

  /**
   * Hook called by trackMotionScroll when a drag hits an end with a gap showing; empty here.
   */
  void onScrollToBoundary()
  {
  }

  /**
   * A size change clears the scroll-time flag and tells the fast scroller.
   */
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    if (this.mGcDisabled)
    {
      this.mGcDisabled = false;
      if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
        Log.d("Perf", "[HtcAbsListView2] Restore GC");
    }
    // Existing children are kept in place by marking the data as changed and remembering the sync
    // anchor for the next layout.
    if (getChildCount() > 0)
    {
      this.mDataChanged = true;
      rememberSyncState();
    }
    if (this.mFastScroller != null)
      this.mFastScroller.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Called when the filter EditText changes. The popup appears on the first character and goes
   * away when the text is cleared, and each change runs the adapter's filter with this list as the
   * listener.
   */
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    if ((this.mPopup != null) && (isTextFilterEnabled()))
    {
      int length = s.length();
      boolean showing = this.mPopup.isShowing();
      // mFiltered follows the popup's visibility, so hasTextFilter and onSaveInstanceState can see
      // an active filter.
      if ((!showing) && (length > 0))
      {
        showPopup();
        this.mFiltered = true;
      }
      else if ((showing) && (length == 0))
      {
        this.mPopup.dismiss();
        this.mFiltered = false;
      }
      // filter runs asynchronously and reports back through onFilterComplete; a Filterable adapter
      // without a Filter throws.
      if ((this.mAdapter instanceof Filterable))
      {
        Filter filter = ((Filterable)this.mAdapter).getFilter();
        if (filter == null)
          throw new IllegalStateException("You cannot call onTextChanged with a non filterable adapter");
        filter.filter(s, this);
      }
    }
  }

  /**
   * Main touch handler. The fast scroller may take the event first. Every event feeds the velocity
   * tracker, then mTouchMode decides whether an up is a click, a fling or an idle stop, and
   * whether a move is a slop check or a drag step. It always returns true, except for the down
   * case that declines.
   */
  public boolean onTouchEvent(MotionEvent event)
  {
    if ((this.mFastScroller != null) && (this.mFastScroller.onTouchEvent(event)))
      return true;
    int action = event.getAction();
    int x = (int)event.getX();
    int y = (int)event.getY();
    // The tracker is created on the first event and recycled at up or cancel.
    if (this.mVelocityTracker == null)
      this.mVelocityTracker = VelocityTracker.obtain();
    this.mVelocityTracker.addMovement(event);
    switch (action)
    {
    case 0:
    {
      // Hit-tests the visible children to find the adapter position under the finger.
      int motionPosition = pointToPosition(x, y);
      if (!this.mDataChanged)
      {
        // A down on an enabled item, and not during a fling, starts the tap sequence: CheckForTap
        // fires after the tap timeout unless a drag or up comes first.
        if ((this.mTouchMode != 4) && (motionPosition >= 0) && (getAdapter().isEnabled(motionPosition)))
        {
          this.mTouchMode = 0;
          if (this.mPendingCheckForTap == null)
            this.mPendingCheckForTap = new CheckForTap();
          postDelayed(this.mPendingCheckForTap, ViewConfiguration.getTapTimeout());
        }
        else
        {
          // A touch on a screen edge that misses every item is declined, so the event can go
          // elsewhere.
          if ((event.getEdgeFlags() != 0) && (motionPosition < 0))
            return false;
          // Catching a fling: switching to scroll (3) makes FlingRunnable stop at its next frame,
          // and the drag goes on from the finger's position.
          if (this.mTouchMode == 4)
          {
            createScrollingCache();
            this.mTouchMode = 3;
            if (isHorizontalStyle())
              motionPosition = findMotionColumn(x);
            else
              motionPosition = findMotionRow(y);
            reportScrollStateChange(1);
          }
        }
      }
      // The anchor is set whenever an item is under the finger, even if the data has changed.
      if (motionPosition >= 0)
      {
        View child = getChildAt(motionPosition - this.mFirstPosition);
        if (isHorizontalStyle())
        {
          this.mMotionViewOriginalLeft = child.getLeft();
          this.mMotionX = x;
          // A new horizontal gesture clears the snap flag that trackMotionScroll may have set.
          this.mFixm = false;
        }
        else
        {
          this.mMotionViewOriginalTop = child.getTop();
          this.mMotionY = y;
        }
        this.mMotionPosition = motionPosition;
      }
      // Marks that no move has been seen since this down.
      this.mLastY = Integer.MIN_VALUE;
      this.mLastX = Integer.MIN_VALUE;
      break;
    }
    case 1:
    {
      // An up in down, tap or done-waiting state is a click on the anchored item.
      switch (this.mTouchMode)
      {
      case 0:
      case 1:
      case 2:
      {
        int motionPosition = this.mMotionPosition;
        final View child = getChildAt(motionPosition - this.mFirstPosition);
        // Items with focusable content handle their own clicks, so nothing is posted for them.
        if ((child != null) && (!child.hasFocusable()))
        {
          // In the down state the press has not been shown yet; the delayed mode keeps the item
          // pressed after the click.
          if ((this.mTouchMode != 0) && (!this.delayActionUpTime))
            child.setPressed(false);
          if (this.mPerformClick == null)
            this.mPerformClick = new PerformClick();
          final PerformClick performClick = this.mPerformClick;
          performClick.mChild = child;
          performClick.mClickMotionPosition = motionPosition;
          // The click runs only if the view has not been reattached and still has window focus
          // when it fires.
          performClick.rememberWindowAttachCount();
          this.mResurrectToPosition = motionPosition;
          boolean tapPending;
          // A tap is still pending in states 0 and 1, and also in 2 when delayIncludeDoneWaiting
          // is set; the press flash and a delayed click are used for them.
          if (this.delayIncludeDoneWaiting)
            tapPending = (this.mTouchMode == 0) || (this.mTouchMode == 1) || (this.mTouchMode == 2);
          else
            tapPending = (this.mTouchMode == 0) || (this.mTouchMode == 1);
          if (tapPending)
          {
            Handler handler = getHandler();
            if (handler != null)
            {
              Runnable pendingCheck;
              // Cancels whichever check is waiting: the tap check in the down state, the
              // long-press check in the tap state.
              if (this.mTouchMode == 0)
                pendingCheck = this.mPendingCheckForTap;
              else
                pendingCheck = this.mPendingCheckForLongPress;
              handler.removeCallbacks(pendingCheck);
            }
            this.mLayoutMode = 0;
            // Tap state makes touchModeDrawsInPressedState true, so the selector shows pressed
            // during the flash.
            this.mTouchMode = 1;
            // The flash needs the item selected, laid out and pressed before the click; with
            // changed data the flash is skipped and the method still returns.
            if (!this.mDataChanged)
            {
              setSelectedPositionInt(this.mMotionPosition);
              layoutChildren();
              child.setPressed(true);
              positionSelector(child);
              setPressed(true);
              if (this.mSelector != null)
              {
                Drawable current = this.mSelector.getCurrent();
                if ((current != null) && ((current instanceof TransitionDrawable)))
                  ((TransitionDrawable)current).resetTransition();
              }
              // Delayed mode clicks at once and leaves the pressed state for resetPressedStatus.
              if (this.delayActionUpTime)
              {
                this.mSelectedView = child;
                post(performClick);
              }
              else
              {
                // After the pressed-state duration, the item and list are unpressed, the click is
                // posted if the data is unchanged, and the touch mode goes back to rest.
                postDelayed(new Runnable()
                {
                  public void run()
                  {
                    child.setPressed(false);
                    HtcAbsListView2.this.setPressed(false);
                    if (!HtcAbsListView2.this.mDataChanged)
                      HtcAbsListView2.this.post(performClick);
                    HtcAbsListView2.this.mTouchMode = -1;
                  }
                }
                , ViewConfiguration.getPressedStateDuration());
              }
            }
            // Returns before the shared up cleanup below.
            return true;
          }
          // A done-waiting up outside the tap path clicks right away, without the flash.
          if (!this.mDataChanged)
            post(performClick);
        }
        this.mTouchMode = -1;
        break;
      }
      // A drag ending fast enough becomes a fling; otherwise onUp returns the list to rest.
      case 3:
      {
        VelocityTracker velocityTracker = this.mVelocityTracker;
        // 1000 asks for velocity in pixels per second, which is compared with the platform's
        // minimum fling velocity.
        velocityTracker.computeCurrentVelocity(1000);
        int initialVelocity;
        if (isHorizontalStyle())
          initialVelocity = (int)velocityTracker.getXVelocity();
        else
          initialVelocity = (int)velocityTracker.getYVelocity();
        // No fling starts without children, since FlingRunnable anchors on the first or last
        // child.
        if ((Math.abs(initialVelocity) > ViewConfiguration.get(this.mContext).getScaledMinimumFlingVelocity()) && (getChildCount() > 0))
        {
          if (this.mVelocityListener != null)
            this.mVelocityListener.onInitVelocity(initialVelocity);
          onFling(initialVelocity);
          break;
        }
        // A slow release ends the drag: rest mode and idle scroll state.
        onUp();
        break;
      }
      default:
        break;
      }
      // Delayed mode keeps the list pressed here as well.
      if (!this.delayActionUpTime)
        setPressed(false);
      invalidate();
      Handler handler = getHandler();
      if (handler != null)
        handler.removeCallbacks(this.mPendingCheckForLongPress);
      if (this.mVelocityTracker != null)
      {
        this.mVelocityTracker.recycle();
        this.mVelocityTracker = null;
      }
      break;
    }
    case 2:
    {
      // Total movement since the anchor; mMotionX and mMotionY are reset when the anchor moves.
      int deltaY = y - this.mMotionY;
      int deltaX = x - this.mMotionX;
      switch (this.mTouchMode)
      {
      // Before a drag starts, a move only checks the slop on the active axis.
      case 0:
      case 1:
      case 2:
        if (isHorizontalStyle())
        {
          startScrollIfNeeded(deltaX);
          return true;
        }
        startScrollIfNeeded(deltaY);
        return true;
      // During a drag each move scrolls, but not while bouncing.
      case 3:
        if (!isInBouncing())
        {
          if (isHorizontalStyle())
          {
            if (x != this.mLastX)
            {
              // Example: anchor x=500, slop correction 20, first move to 530 gives a total of 10
              // and a step of 10; a move to 545 gives a total of 25 and a step of 15.
              int scrollDelta = deltaX - this.mMotionCorrection;
              int incrementalDelta;
              if (this.mLastX != Integer.MIN_VALUE)
                incrementalDelta = x - this.mLastX;
              else
                incrementalDelta = scrollDelta;
              trackMotionScrollWithConstrain(scrollDelta, incrementalDelta);
              View motionView = getChildAt(this.mMotionPosition - this.mFirstPosition);
              // The anchor child is not where trackMotionScroll expected, because the list stopped
              // at an end or the child changed; the anchor moves to the column under the finger,
              // with no correction.
              if ((motionView != null) && (motionView.getLeft() != this.mMotionViewNewLeft))
              {
                int motionColumn = findClosestMotionColumn(x);
                this.mMotionCorrection = 0;
                View newMotionView = getChildAt(motionColumn - this.mFirstPosition);
                int left;
                if (newMotionView != null)
                  left = newMotionView.getLeft();
                else
                  left = 0;
                this.mMotionViewOriginalLeft = left;
                this.mMotionX = x;
                this.mMotionPosition = motionColumn;
              }
              this.mLastX = x;
            }
          }
          else if (y != this.mLastY)
          {
            int scrollDelta = deltaY - this.mMotionCorrection;
            int incrementalDelta;
            if (this.mLastY != Integer.MIN_VALUE)
              incrementalDelta = y - this.mLastY;
            else
              incrementalDelta = scrollDelta;
            // The vertical path skips zero steps; the horizontal path always calls through.
            if (incrementalDelta != 0)
              trackMotionScrollWithConstrain(scrollDelta, incrementalDelta);
            View motionView = getChildAt(this.mMotionPosition - this.mFirstPosition);
            if ((motionView != null) && (motionView.getTop() != this.mMotionViewNewTop))
            {
              int motionRow = findMotionRow(y);
              this.mMotionCorrection = 0;
              View newMotionView = getChildAt(motionRow - this.mFirstPosition);
              this.mMotionViewOriginalTop = newMotionView != null ? newMotionView.getTop() : 0;
              this.mMotionY = y;
              this.mMotionPosition = motionRow;
            }
            this.mLastY = y;
          }
        }
        return true;
      default:
        return true;
      }
    }
    // Cancel drops the gesture without clicking: rest mode, nothing pressed, cache off, pending
    // long press removed and tracker released.
    case 3:
    {
      this.mTouchMode = -1;
      setPressed(false);
      View motionView = getChildAt(this.mMotionPosition - this.mFirstPosition);
      if (motionView != null)
        motionView.setPressed(false);
      clearScrollingCache();
      if (this.mGcDisabled)
      {
        this.mGcDisabled = false;
        if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
          Log.d("Perf", "[HtcAbsListView2] Restore GC");
      }
      Handler handler = getHandler();
      if (handler != null)
        handler.removeCallbacks(this.mPendingCheckForLongPress);
      if (this.mVelocityTracker != null)
      {
        this.mVelocityTracker.recycle();
        this.mVelocityTracker = null;
      }
      break;
    }
    default:
      break;
    }
    return true;
  }

  /**
   * Entering touch mode hides the selector and, if there is content, lays out again in normal
   * mode; leaving touch mode is handled on focus.
   */
  public void onTouchModeChanged(boolean isInTouchMode)
  {
    if (isInTouchMode)
    {
      hideSelector();
      if ((getHeight() > 0) && (getChildCount() > 0))
      {
        this.mLayoutMode = 0;
        layoutChildren();
      }
    }
  }

  /**
   * Ends a drag that did not fling.
   */
  void onUp()
  {
    this.mTouchMode = -1;
    reportScrollStateChange(0);
  }

  /**
   * Window focus changes open and close the popup, stop flings, and update the selector when the
   * touch mode changed while focus was away.
   */
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    super.onWindowFocusChanged(hasWindowFocus);
    int touchMode;
    // 0 means touch mode and 1 means key mode, on the same scale as mLastTouchMode.
    if (isInTouchMode())
      touchMode = 0;
    else
      touchMode = 1;
    // On focus loss, a fling is stopped, caches are dropped, the popup is closed, and in key mode
    // the selection is remembered.
    if (!hasWindowFocus)
    {
      if ((this.delayActionUpTime) && (this.mSelectedView != null))
        resetPressedStatus(this.mSelectedView);
      setChildrenDrawingCacheEnabled(false);
      removeCallbacks(this.mFlingRunnable);
      dismissPopup();
      // Only in key mode is the current selection saved for resurrectSelection.
      if (touchMode == 1)
        this.mResurrectToPosition = this.mSelectedPosition;
    }
    else
    {
      if (this.mFiltered)
        showPopup();
      // A touch mode change while away is handled only if an earlier focus change already recorded
      // a mode.
      if ((touchMode != this.mLastTouchMode) && (this.mLastTouchMode != -1))
      {
        if (touchMode == 1)
        {
          resurrectSelection();
        }
        else
        {
          hideSelector();
          this.mLayoutMode = 0;
          layoutChildren();
        }
      }
    }
    this.mLastTouchMode = touchMode;
  }

  /**
   * Returns the adapter position of the visible child containing the point, or -1.
   */
  public int pointToPosition(int x, int y)
  {
    Rect frame = this.mTouchFrame;
    if (frame == null)
    {
      this.mTouchFrame = new Rect();
      frame = this.mTouchFrame;
    }
    // Children are tested from last to first, so where they overlap, the one drawn on top wins.
    for (int i = -1 + getChildCount(); ; i--)
    {
      if (i < 0)
        return -1;
      View child = getChildAt(i);
      // Only visible children (0) are hit-tested; invisible and gone ones are skipped.
      if (child.getVisibility() == 0)
      {
        child.getHitRect(frame);
        if (frame.contains(x, y))
          return i + this.mFirstPosition;
      }
    }
  }

  /**
   * Long.MIN_VALUE when no item is under the point.
   */
  public long pointToRowId(int x, int y)
  {
    int position = pointToPosition(x, y);
    if (position >= 0)
      return this.mAdapter.getItemId(position);
    return -9223372036854775808L;
  }

  /**
   * Unpresses every other child, fits the selector to this child, and updates the drawable state
   * if the child's enabled state differs from the last one.
   */
  void positionSelector(View selected)
  {
    unPressedUnSelectChildren(selected);
    Rect selectorRect = this.mSelectorRect;
    selectorRect.set(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
    positionSelector(selectorRect.left, selectorRect.top, selectorRect.right, selectorRect.bottom);
    boolean isChildViewEnabled = this.mIsChildViewEnabled;
    // Toggling the flag and refreshing makes onCreateDrawableState add or strip the enabled state.
    if (selected.isEnabled() != isChildViewEnabled)
    {
      this.mIsChildViewEnabled = !isChildViewEnabled;
      refreshDrawableState();
    }
  }

  /**
   * Hands every recyclable child and all scrap to the caller, then removes all children without a
   * layout pass.
   */
  public void reclaimViews(List<View> views)
  {
    int childCount = getChildCount();
    RecyclerListener listener = this.mRecycler.mRecyclerListener;
    for (int i = 0; i < childCount; i++)
    {
      View child = getChildAt(i);
      LayoutParams lp = (LayoutParams)child.getLayoutParams();
      // Only children with a non-negative view type are handed over; the listener hears about each
      // one.
      if ((lp != null) && (this.mRecycler.shouldRecycleViewType(lp.viewType)))
      {
        views.add(child);
        if (listener != null)
          listener.onMovedToScrapHeap(child);
      }
    }
    // Scrap views are copied into the list but left in the bin.
    this.mRecycler.reclaimScrapViews(views);
    removeAllViewsInLayout();
  }

  /**
   * Uses the selection, or the resurrect position when there is none, clamped to the item range.
   * Example: -1 with resurrect 15 and 10 items gives 9; with 0 items it gives -1.
   */
  int reconcileSelectedPosition()
  {
    int position = this.mSelectedPosition;
    if (position < 0)
      position = this.mResurrectToPosition;
    return Math.min(Math.max(0, position), -1 + this.mItemCount);
  }

  /**
   * Tells the listener only on a real change of state: 0 idle, 1 touch scroll, 2 fling.
   */
  void reportScrollStateChange(int newState)
  {
    if (newState != this.mLastScrollState)
    {
      if (this.mOnScrollListener != null)
        this.mOnScrollListener.onScrollStateChanged(this, newState);
      this.mLastScrollState = newState;
      // GC is held off while the list is scrolling or flinging
      switch (newState)
      {
      case 0:
        if (this.mGcDisabled)
        {
          this.mGcDisabled = false;
          if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
            Log.d("Perf", "[HtcAbsListView2] Restore GC");
        }
        break;
      case 1:
      case 2:
        if (!this.mGcDisabled)
        {
          this.mGcDisabled = true;
          if ((HtcBuildFlag.Htc_DEBUG_flag) || (Log.isLoggable("gc", 3)))
            Log.d("Perf", "[HtcAbsListView2] Disable GC");
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Ignored while trackMotionScroll blocks requests and during onLayout, so moving and adding
   * children there does not start another layout.
   */
  public void requestLayout()
  {
    if ((!this.mBlockLayoutRequests) && (!this.mInLayout))
      super.requestLayout();
  }

  /**
   * With no children there is nothing to reset; otherwise the list is emptied and rebuilt on the
   * next layout.
   */
  void requestLayoutIfNecessary()
  {
    if (getChildCount() > 0)
    {
      resetList();
      requestLayout();
      invalidate();
    }
  }

  /**
   * Drops all children and the selection state, and scrolls back to position 0.
   */
  void resetList()
  {
    removeAllViewsInLayout();
    this.mFirstPosition = 0;
    this.mDataChanged = false;
    this.mNeedSync = false;
    this.mOldSelectedPosition = -1;
    this.mOldSelectedRowId = -9223372036854775808L;
    setSelectedPositionInt(-1);
    setNextSelectedPositionInt(-1);
    this.mSelectedTop = 0;
    this.mSelectorRect.setEmpty();
    invalidate();
  }

  /**
   * Remembers the sync anchor before removing the views, so the next layout can restore the
   * position with fresh views.
   */
  void resetListAndClearViews()
  {
    rememberSyncState();
    removeAllViewsInLayout();
    this.mRecycler.clear();
    // Scrap piles are rebuilt for the adapter's view type count, which must be at least 1.
    this.mRecycler.setViewTypeCount(this.mAdapter.getViewTypeCount());
    requestLayout();
  }

  /**
   * Clears a press that delayed mode left on a view, and returns the touch mode to rest; null is
   * ignored.
   */
  public void resetPressedStatus(View view)
  {
    if (view != null)
    {
      view.setPressed(false);
      setPressed(false);
      this.mTouchMode = -1;
    }
  }

  /**
   * Picks a selection among the visible children, usually after leaving touch mode. It keeps the
   * remembered item if visible and pulls it within the fading edges, or otherwise takes the
   * nearest fully visible child on the remembered item's side. It then lays out and returns
   * whether a selectable item was chosen.
   */
  boolean resurrectSelection()
  {
    int childCount = getChildCount();
    if (childCount <= 0)
      return false;
    int selectedTop = 0;
    int selectedLeft = 0;
    int childrenTop = 0;
    int childrenBottom = 0;
    int childrenLeft;
    int childrenRight;
    if (isHorizontalStyle())
    {
      childrenLeft = this.mListPadding.left + getLeftBorderWidth();
      childrenRight = this.mRight - this.mLeft - this.mListPadding.right - getRightBorderWidth();
    }
    else
    {
      childrenTop = this.mListPadding.top + getTopBorderHeight();
      childrenBottom = this.mBottom - this.mTop - this.mListPadding.bottom - getBottomBorderHeight();
      // In vertical mode the left and right bounds are not used.
      childrenLeft = 0;
      childrenRight = 0;
    }
    int firstPosition = this.mFirstPosition;
    int toPosition = this.mResurrectToPosition;
    boolean down = true;
    int selectedPos;
    // The remembered item is visible, so it stays selected, with its edge pulled inside the
    // padding plus the fading edge if needed.
    if ((toPosition >= firstPosition) && (toPosition < firstPosition + childCount))
    {
      selectedPos = toPosition;
      View selected = getChildAt(selectedPos - this.mFirstPosition);
      if (isHorizontalStyle())
      {
        selectedLeft = selected.getLeft();
        int selectedRight = selected.getRight();
        // Example: content starts at 10 and the item's left is 0; with a fade of 20, selectedLeft
        // becomes 30.
        if (selectedLeft < childrenLeft)
          selectedLeft = childrenLeft + getHorizontalFadingEdgeLength();
        else if (selectedRight > childrenRight)
          selectedLeft = childrenRight - selected.getMeasuredWidth() - getHorizontalFadingEdgeLength();
      }
      else
      {
        selectedTop = selected.getTop();
        int selectedBottom = selected.getBottom();
        if (selectedTop < childrenTop)
          selectedTop = childrenTop + getVerticalFadingEdgeLength();
        else if (selectedBottom > childrenBottom)
          selectedTop = childrenBottom - selected.getMeasuredHeight() - getVerticalFadingEdgeLength();
      }
    }
    else if (toPosition >= firstPosition)
    {
      // the item to resurrect is below the visible area; pick the last fully visible child
      int itemCount = this.mItemCount;
      selectedPos = firstPosition + childCount - 1;
      down = false;
      for (int i = childCount - 1; i >= 0; i--)
      {
        View child = getChildAt(i);
        int top = child.getTop();
        int bottom = child.getBottom();
        int left = child.getLeft();
        int right = child.getRight();
        if (isHorizontalStyle())
        {
          if (i == childCount - 1)
          {
            selectedLeft = left;
            // The end bound moves in by the fading edge only when more items or overhang lie
            // beyond, so an item in the fade does not count as fully visible.
            if ((firstPosition + childCount < itemCount) || (right > childrenRight))
              childrenRight -= getHorizontalFadingEdgeLength();
          }
          if (right <= childrenRight)
          {
            selectedPos = firstPosition + i;
            selectedLeft = left;
            break;
          }
        }
        else
        {
          if (i == childCount - 1)
          {
            selectedTop = top;
            if ((firstPosition + childCount < itemCount) || (bottom > childrenBottom))
              childrenBottom -= getVerticalFadingEdgeLength();
          }
          if (bottom <= childrenBottom)
          {
            selectedPos = firstPosition + i;
            selectedTop = top;
            break;
          }
        }
      }
    }
    else
    {
      // the item to resurrect is above the visible area; pick the first fully visible child
      selectedPos = firstPosition;
      for (int i = 0; i < childCount; i++)
      {
        View child = getChildAt(i);
        int top = child.getTop();
        int left = child.getLeft();
        if (isHorizontalStyle())
        {
          if (i == 0)
          {
            selectedLeft = left;
            // The start bound moves in by the fading edge only when items or overhang lie before
            // the first child.
            if ((firstPosition > 0) || (left < childrenLeft))
              childrenLeft += getHorizontalFadingEdgeLength();
          }
          if (left >= childrenLeft)
          {
            selectedPos = firstPosition + i;
            selectedLeft = left;
            break;
          }
        }
        else
        {
          if (i == 0)
          {
            selectedTop = top;
            if ((firstPosition > 0) || (top < childrenTop))
              childrenTop += getVerticalFadingEdgeLength();
          }
          if (top >= childrenTop)
          {
            selectedPos = firstPosition + i;
            selectedTop = top;
            break;
          }
        }
      }
    }
    // Stops any fling and returns to rest, since a selection should not move under a running
    // gesture.
    this.mResurrectToPosition = -1;
    removeCallbacks(this.mFlingRunnable);
    if (this.mTouchMode != -1)
    {
    }
    this.mTouchMode = -1;
    clearScrollingCache();
    if (isHorizontalStyle())
      this.mSpecificLeft = selectedLeft;
    else
      this.mSpecificTop = selectedTop;
    // lookForSelectablePosition searches in the direction in down; a result outside the visible
    // range is dropped, and a normal layout runs instead.
    int selectablePos = lookForSelectablePosition(selectedPos, down);
    if ((selectablePos >= firstPosition) && (selectablePos <= getLastVisiblePosition()))
    {
      // Specific mode lays out the chosen item at mSpecificTop or mSpecificLeft.
      this.mLayoutMode = 4;
      setSelectionInt(selectablePos);
      invokeOnItemScrollListener();
    }
    else
    {
      selectablePos = -1;
      this.mLayoutMode = 0;
      layoutChildren();
    }
    // Always ends in the idle scroll state.
    reportScrollStateChange(0);
    return selectablePos >= 0;
  }

  /**
   * Reports whether a pending click would still run now; false if no click was ever set up.
   */
  boolean sameWindowForPerformClick()
  {
    if (this.mPerformClick != null)
      return this.mPerformClick.sameWindow();
    return false;
  }

  /**
   * Sends a key to the filter EditText when acceptFilter allows it. Back clears the filter,
   * navigation keys stay with the list, and other keys are typed into the filter.
   */
  boolean sendToTextFilter(int keyCode, int count, KeyEvent event)
  {
    boolean handled;
    if (!acceptFilter())
    {
      handled = false;
    }
    else
    {
      boolean okToSend = true;
      handled = false;
      switch (keyCode)
      {
      // Back, on key down with the popup showing, empties the filter and is consumed; Back is
      // never sent to the EditText.
      case 4:
        if ((this.mFiltered) && (this.mPopup != null) && (this.mPopup.isShowing()) && (event.getAction() == 0))
        {
          handled = true;
          this.mTextFilter.setText("");
        }
        okToSend = false;
        break;
      // Arrow, center and enter keys keep their list meaning and are never typed into the filter.
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 66:
        handled = false;
        okToSend = false;
        break;
      // Space marks filtering as active and is sent on to the EditText.
      case 62:
        okToSend = true;
        this.mFiltered = okToSend;
        handled = false;
        break;
      default:
        break;
      }
      if (okToSend)
      {
        createTextFilter(true);
        KeyEvent forwardEvent = event;
        // A repeated key is copied with its repeat count set to 0 before being sent.
        if (forwardEvent.getRepeatCount() > 0)
          forwardEvent = new KeyEvent(event, event.getEventTime(), 0);
        switch (event.getAction())
        {
        case 0:
          return this.mTextFilter.onKeyDown(keyCode, forwardEvent);
        case 1:
          return this.mTextFilter.onKeyUp(keyCode, forwardEvent);
        case 2:
          // Multiple-key events are sent with the caller's count and the original event.
          return this.mTextFilter.onKeyMultiple(keyCode, count, event);
        default:
          return handled;
        }
      }
    }
    return handled;
  }

  /**
   * Only views that obtainView creates or swaps in afterwards get the new color.
   */
  public void setCacheColorHint(int color)
  {
    this.mCacheColorHint = color;
  }

  public void setDelayActionUpTime(boolean delayActionUpTime)
  {
    this.delayActionUpTime = delayActionUpTime;
  }

  public void setDelayIncludeDoneWaiting(boolean delayIncludeDoneWaiting)
  {
    this.delayIncludeDoneWaiting = delayIncludeDoneWaiting;
  }

  public void setDrawSelectorOnTop(boolean onTop)
  {
    this.mDrawSelectorOnTop = onTop;
  }

  /**
   * Only false is accepted, and it changes nothing; true throws.
   */
  public void setFastScrollEnabled(boolean enabled)
  {
    if (enabled)
      throw new RuntimeException("You should NOT setFastScrollEnabled to TRUE since there is NO horizontal fast scroller design in Sense5.0");
  }

  /**
   * Applies filter text, for example from a restored state, if filtering is enabled and the text
   * is non-empty.
   */
  public void setFilterText(String filterText)
  {
    if ((this.mTextFilterEnabled) && (!TextUtils.isEmpty(filterText)))
    {
      createTextFilter(false);
      // Setting the text calls onTextChanged, which shows the popup and runs the filter; the
      // cursor is then placed at the end.
      this.mTextFilter.setText(filterText);
      this.mTextFilter.setSelection(filterText.length());
      if ((this.mAdapter instanceof Filterable))
      {
        if (this.mPopup == null)
        {
          Filter filter = ((Filterable)this.mAdapter).getFilter();
          filter.filter(filterText);
        }
        this.mFiltered = true;
        this.mDataSetObserver.clearSavedState();
      }
    }
  }

  /**
   * If the list's frame changed while a filter popup is showing, the popup is moved to the new
   * position.
   */
  protected boolean setFrame(int left, int top, int right, int bottom)
  {
    boolean changed = super.setFrame(left, top, right, bottom);
    if ((this.mFiltered) && (changed) && (getWindowVisibility() == 0) && (this.mPopup != null) && (this.mPopup.isShowing()))
      positionPopup();
    return changed;
  }

  public void setOnScrollListener(OnScrollListener listener)
  {
    this.mOnScrollListener = listener;
    // The new listener is told the current positions at once.
    invokeOnItemScrollListener();
  }

  public void setRecyclerListener(RecyclerListener listener)
  {
    this.mRecycler.mRecyclerListener = listener;
  }

  public void setScrollIndicators(View before, View after)
  {
    if (isHorizontalStyle())
    {
      this.mScrollLeft = before;
      this.mScrollRight = after;
      return;
    }
    this.mScrollUp = before;
    this.mScrollDown = after;
  }

  /**
   * Turning the cache off ends any scroll caching in progress.
   */
  public void setScrollingCacheEnabled(boolean enabled)
  {
    if ((this.mScrollingCacheEnabled) && (!enabled))
      clearScrollingCache();
    this.mScrollingCacheEnabled = enabled;
  }

  abstract void setSelectionInt(int position);

  public void setSelector(int resID)
  {
    setSelector(getResources().getDrawable(resID));
  }

  /**
   * Replaces the selector, detaching the old drawable's callback so it no longer redraws this
   * view, and sets the new one's state to the list's current state. A null drawable throws when
   * its padding is read.
   */
  public void setSelector(Drawable selector)
  {
    if (this.mSelector != null)
    {
      this.mSelector.setCallback(null);
      unscheduleDrawable(this.mSelector);
    }
    this.mSelector = selector;
    Rect padding = new Rect();
    selector.getPadding(padding);
    // All four selection paddings are set to zero, so mListPadding ends up equal to the view
    // padding.
    this.mSelectionLeftPadding = 0;
    this.mSelectionTopPadding = 0;
    this.mSelectionRightPadding = 0;
    this.mSelectionBottomPadding = 0;
    selector.setCallback(this);
    selector.setState(getDrawableState());
  }

  public void setSmoothScrollbarEnabled(boolean enabled)
  {
    this.mSmoothScrollbarEnabled = enabled;
  }

  /**
   * Only a real change resets the list, and it is rebuilt from the other end.
   */
  public void setStackFromBottom(boolean stackFromBottom)
  {
    if (this.mStackFromBottom != stackFromBottom)
    {
      this.mStackFromBottom = stackFromBottom;
      requestLayoutIfNecessary();
    }
  }

  public void setTextFilterEnabled(boolean textFilterEnabled)
  {
    this.mTextFilterEnabled = textFilterEnabled;
  }

  public void setTranscriptMode(int mode)
  {
    this.mTranscriptMode = mode;
  }

  public void setVelocityListener(VelocityListener listener)
  {
    this.mVelocityListener = listener;
  }

  /**
   * The selector shows when the list has focus in key mode, or during the tap and done-waiting
   * states of a touch.
   */
  boolean shouldShowSelector()
  {
    if ((hasFocus()) && (!isInTouchMode()) || (touchModeDrawsInPressedState()))
      return true;
    return false;
  }

  /**
   * Handles long presses that children report; the position comes from the view, and the
   * long-click listener is asked first.
   */
  public boolean showContextMenuForChild(View originalView)
  {
    int longPressPosition = getPositionForView(originalView);
    if (longPressPosition >= 0)
    {
      long longPressId = this.mAdapter.getItemId(longPressPosition);
      boolean handled = false;
      if (this.mOnItemLongClickListener != null)
        handled = this.mOnItemLongClickListener.onItemLongClick(this, originalView, longPressPosition, longPressId);
      if (!handled)
      {
        // The menu info points at the visible child at that position, which may be an ancestor of
        // originalView.
        this.mContextMenuInfo = createContextMenuInfo(getChildAt(longPressPosition - this.mFirstPosition), longPressPosition, longPressId);
        handled = super.showContextMenuForChild(originalView);
      }
      return handled;
    }
    return false;
  }

  /**
   * Starts a drag once the move passes the touch slop. The slop distance is remembered as the
   * correction, pending long presses and pressed states are cleared, and parents are told not to
   * intercept. Example: with slop 16, a delta of 20 starts scrolling with a correction of 20.
   */
  protected boolean startScrollIfNeeded(int delta)
  {
    if (Math.abs(delta) > this.mTouchSlop)
    {
      createScrollingCache();
      this.mTouchMode = 3;
      this.mMotionCorrection = delta;
      Handler handler = getHandler();
      if (handler != null)
        handler.removeCallbacks(this.mPendingCheckForLongPress);
      setPressed(false);
      View motionView = getChildAt(this.mMotionPosition - this.mFirstPosition);
      if (motionView != null)
        motionView.setPressed(false);
      reportScrollStateChange(1);
      requestDisallowInterceptTouchEvent(true);
      return true;
    }
    return false;
  }

  /**
   * True in tap (1) and done-waiting (2), the states where the tapped item shows pressed.
   */
  boolean touchModeDrawsInPressedState()
  {
    switch (this.mTouchMode)
    {
    default:
      return false;
    case 1:
    case 2:
    }
    return true;
  }

  /**
   * Scrolls the content by one step and returns true when it could not move, or false when it
   * moved. delta is the total since the anchor and sets the expected anchor edge; incrementalDelta
   * is the step actually applied.
   */
  boolean trackMotionScroll(int delta, int incrementalDelta)
  {
    int childCount = getChildCount();
    // With no children, it reports that nothing moved.
    if (childCount == 0)
      return true;
    int firstTop = getChildAt(0).getTop();
    int lastBottom = getChildAt(childCount - 1).getBottom();
    int firstLeft = getChildAt(0).getLeft();
    int lastRight = getChildAt(childCount - 1).getRight();
    Rect listPadding = this.mListPadding;
    int spaceBefore;
    int end;
    int spaceAfter;
    int clampedDelta;
    int clampedIncrementalDelta;
    // Both deltas are clamped to one pixel less than the inner size. Example: a 700 px height with
    // 50 px padding on each side leaves 600, so -2000 becomes -599.
    if (isHorizontalStyle())
    {
      spaceBefore = listPadding.left - firstLeft;
      end = getWidth() - listPadding.right;
      spaceAfter = lastRight - end;
      int width = getWidth() - this.mPaddingRight - this.mPaddingLeft;
      if (delta < 0)
        clampedDelta = Math.max(-(width - 1), delta);
      else
        clampedDelta = Math.min(width - 1, delta);
      if (incrementalDelta < 0)
        clampedIncrementalDelta = Math.max(-(width - 1), incrementalDelta);
      else
        clampedIncrementalDelta = Math.min(width - 1, incrementalDelta);
    }
    else
    {
      spaceBefore = listPadding.top - firstTop;
      end = getHeight() - listPadding.bottom;
      spaceAfter = lastBottom - end;
      int height = getHeight() - this.mPaddingBottom - this.mPaddingTop;
      if (delta < 0)
        clampedDelta = Math.max(-(height - 1), delta);
      else
        clampedDelta = Math.min(height - 1, delta);
      if (incrementalDelta < 0)
        clampedIncrementalDelta = Math.max(-(height - 1), incrementalDelta);
      else
        clampedIncrementalDelta = Math.min(height - 1, incrementalDelta);
    }
    // Blocked at the start: the first item is at or below its inset and the step would pull
    // further down. Blocked at the end is the mirror case; a blocked step changes nothing.
    boolean cannotScrollDown;
    if (isHorizontalStyle())
      cannotScrollDown = (this.mFirstPosition == 0) && (firstLeft >= listPadding.left + getLeftBoundary()) && (clampedIncrementalDelta >= 0);
    else
      cannotScrollDown = (this.mFirstPosition == 0) && (firstTop >= listPadding.top + getTopBoundary()) && (clampedIncrementalDelta >= 0);
    boolean cannotScrollUp;
    if (isHorizontalStyle())
      cannotScrollUp = (childCount + this.mFirstPosition == this.mItemCount) && (lastRight <= getWidth() - listPadding.right - getRightBoundary()) && (clampedIncrementalDelta <= 0);
    else
      cannotScrollUp = (childCount + this.mFirstPosition == this.mItemCount) && (lastBottom <= getHeight() - listPadding.bottom - getBottomBoundary()) && (clampedIncrementalDelta <= 0);
    if ((!cannotScrollDown) && (!cannotScrollUp))
    {
      // If the overhang on both ends covers the step, no child crosses an edge, so the children
      // are only shifted.
      int absIncrementalDelta = Math.abs(clampedIncrementalDelta);
      if ((spaceBefore >= absIncrementalDelta) && (spaceAfter >= absIncrementalDelta))
      {
        // everything stays on screen, just move the children
        hideSelector();
        if (isHorizontalStyle())
        {
          offsetChildrenLeftAndRight(clampedIncrementalDelta);
          invalidate();
          this.mMotionViewNewLeft = clampedDelta + this.mMotionViewOriginalLeft;
        }
        else
        {
          offsetChildrenTopAndBottom(clampedIncrementalDelta);
          invalidate();
          this.mMotionViewNewTop = clampedDelta + this.mMotionViewOriginalTop;
        }
      }
      else
      {
        int firstPosition = this.mFirstPosition;
        if (isHorizontalStyle())
        {
          // Pulling the first item beyond its inset and border gives a boundary stop that a
          // subclass can handle.
          if ((firstPosition == 0) && (firstLeft > listPadding.left + getLeftBoundary() + getLeftBorderWidth()) && (clampedDelta > 0) && (enableStopScrollNow()))
          {
            onScrollToBoundary();
            return true;
          }
          if ((firstPosition + childCount == this.mItemCount) && (lastRight < end - 2 * getRightBoundary() - getRightBorderWidth()) && (clampedDelta < 0) && (enableStopScrollNow()))
          {
            onScrollToBoundary();
            return true;
          }
        }
        else
        {
          if ((firstPosition == 0) && (firstTop > listPadding.top + getTopBoundary() + getTopBorderHeight()) && (clampedDelta > 0) && (enableStopScrollNow()))
          {
            onScrollToBoundary();
            return true;
          }
          if ((firstPosition + childCount == this.mItemCount) && (lastBottom < end - 2 * getBottomBoundary() - getBottomBorderHeight()) && (clampedDelta < 0) && (enableStopScrollNow()))
          {
            onScrollToBoundary();
            return true;
          }
        }
        // A negative step moves the content toward the start, so children leave at the start and
        // new ones come in at the end.
        boolean down = clampedIncrementalDelta < 0;
        hideSelector();
        // Header and footer positions are detached like other children but are never put in scrap.
        int headerViewsCount = getHeaderViewsCount();
        int footerViewsStart = this.mItemCount - getFooterViewsCount();
        int count = 0;
        int start = 0;
        if (isHorizontalStyle())
        {
          // Only when the children are wider than the view can some be off-screen after the step.
          if (getChildrenTotalWidth() > getWidth())
          {
            if (down)
            {
              // Children whose right edge lies before this line will be entirely past the start
              // after the shift, so they are counted from the front.
              int left = listPadding.left - clampedIncrementalDelta;
              for (int i = 0; i < childCount; i++)
              {
                View child = getChildAt(i);
                if (child.getRight() >= left)
                  break;
                count++;
                int position = firstPosition + i;
                if ((position >= headerViewsCount) && (position < footerViewsStart))
                  this.mRecycler.addScrapView(child);
              }
            }
            else
            {
              // Children whose left edge lies beyond this line will be past the end after the
              // shift; they are counted from the back, and start ends at the first of them.
              int right = getWidth() - listPadding.right - clampedIncrementalDelta;
              for (int i = childCount - 1; i >= 0; i--)
              {
                View child = getChildAt(i);
                if (child.getLeft() <= right)
                  break;
                start = i;
                count++;
                int position = firstPosition + i;
                if ((position >= headerViewsCount) && (position < footerViewsStart))
                  this.mRecycler.addScrapView(child);
              }
            }
          }
          this.mMotionViewNewLeft = clampedDelta + this.mMotionViewOriginalLeft;
        }
        else
        {
          if (getChildrenTotalHeight() > getHeight())
          {
            if (down)
            {
              int top = listPadding.top - clampedIncrementalDelta;
              for (int i = 0; i < childCount; i++)
              {
                View child = getChildAt(i);
                if (child.getBottom() >= top)
                  break;
                count++;
                int position = firstPosition + i;
                if ((position >= headerViewsCount) && (position < footerViewsStart))
                  this.mRecycler.addScrapView(child);
              }
            }
            else
            {
              int bottom = getHeight() - listPadding.bottom - clampedIncrementalDelta;
              for (int i = childCount - 1; i >= 0; i--)
              {
                View child = getChildAt(i);
                if (child.getTop() <= bottom)
                  break;
                start = i;
                count++;
                int position = firstPosition + i;
                if ((position >= headerViewsCount) && (position < footerViewsStart))
                  this.mRecycler.addScrapView(child);
              }
            }
          }
          this.mMotionViewNewTop = clampedDelta + this.mMotionViewOriginalTop;
        }
        // Blocks layout requests while children are detached, shifted and refilled, so
        // requestLayout does not start a pass halfway through.
        this.mBlockLayoutRequests = true;
        // Detaches the counted run of children: from the front when moving down, from start to the
        // end otherwise.
        detachViewsFromParent(start, count);
        if (isHorizontalStyle())
        {
          if (this.mFixm)
          {
            offsetChildrenLeftAndRight(-firstLeft);
          }
          else if ((firstLeft < 0) && (clampedIncrementalDelta > 0) && (clampedIncrementalDelta + firstLeft > 0) && (getCount() > 0) && (getCount() == getChildCount()))
          {
            // All items fit and this step would pull the first child past zero, so the children
            // snap to a left edge of zero and mFixm keeps that for the rest of the gesture.
            // Example: firstLeft -10 and step 25 shift by 10.
            offsetChildrenLeftAndRight(-firstLeft);
            this.mFixm = true;
          }
          else if ((clampedIncrementalDelta > 0) && (getCount() > 0) && (getCount() == getChildCount()) && (clampedIncrementalDelta + firstLeft > 0))
          {
            // All items already fit and the step would push past the start, so nothing moves.
            offsetChildrenLeftAndRight(0);
          }
          else
          {
            offsetChildrenLeftAndRight(clampedIncrementalDelta);
          }
        }
        else
        {
          offsetChildrenTopAndBottom(clampedIncrementalDelta);
        }
        // Children removed from the front advance the first position by the number detached.
        if (down)
          this.mFirstPosition = count + this.mFirstPosition;
        invalidate();
        // The subclass fills the space left open before layout requests are allowed again.
        fillGap(down);
        this.mBlockLayoutRequests = false;
        awakenScrollBars();
        invokeOnItemScrollListener();
      }
      return false;
    }
    // At a blocked end, true is returned only when a non-zero step was refused.
    if (clampedIncrementalDelta != 0)
      return true;
    return false;
  }

  /**
   * Hook for subclasses to limit drag scrolling; by default it passes the deltas straight on and
   * ignores the result.
   */
  void trackMotionScrollWithConstrain(int delta, int incrementalDelta)
  {
    trackMotionScroll(delta, incrementalDelta);
  }

  /**
   * Unpresses every child except the given one; null unpresses them all.
   */
  void unPressedUnSelectChildren(View except)
  {
    for (int i = 0; ; i++)
    {
      if (i >= getChildCount())
        return;
      if (getChildAt(i) != except)
        getChildAt(i).setPressed(false);
    }
  }

  /**
   * Shows each indicator on the active axis (0, visible) when more content lies that way, and
   * hides it (4, invisible) otherwise.
   */
  void updateScrollIndicators()
  {
    if (isHorizontalStyle())
    {
      if (this.mScrollLeft != null)
      {
        // More content at the start when items come before the first visible one, or when the
        // first child is cut off by the padding and border.
        boolean canScrollLeft = this.mFirstPosition > 0;
        if ((!canScrollLeft) && (getChildCount() > 0))
          canScrollLeft = getChildAt(0).getLeft() < this.mListPadding.left + getLeftBorderWidth();
        View scrollLeft = this.mScrollLeft;
        int visibility;
        if (canScrollLeft)
          visibility = 0;
        else
          visibility = 4;
        scrollLeft.setVisibility(visibility);
      }
      if (this.mScrollRight != null)
      {
        int count = getChildCount();
        boolean canScrollRight = count + this.mFirstPosition < this.mItemCount;
        if ((!canScrollRight) && (count > 0))
          canScrollRight = getChildAt(count - 1).getRight() > this.mRight - this.mListPadding.right - getRightBorderWidth();
        View scrollRight = this.mScrollRight;
        int visibility = 0;
        if (!canScrollRight)
          visibility = 4;
        scrollRight.setVisibility(visibility);
      }
    }
    else
    {
      if (this.mScrollUp != null)
      {
        boolean canScrollUp = this.mFirstPosition > 0;
        if ((!canScrollUp) && (getChildCount() > 0))
          canScrollUp = getChildAt(0).getTop() < this.mListPadding.top + getTopBorderHeight();
        View scrollUp = this.mScrollUp;
        int visibility;
        if (canScrollUp)
          visibility = 0;
        else
          visibility = 4;
        scrollUp.setVisibility(visibility);
      }
      if (this.mScrollDown != null)
      {
        int count = getChildCount();
        boolean canScrollDown = count + this.mFirstPosition < this.mItemCount;
        if ((!canScrollDown) && (count > 0))
          canScrollDown = getChildAt(count - 1).getBottom() > this.mBottom - this.mListPadding.bottom - getBottomBorderHeight();
        View scrollDown = this.mScrollDown;
        int visibility = 0;
        if (!canScrollDown)
          visibility = 4;
        scrollDown.setVisibility(visibility);
      }
    }
  }

  /**
   * Lets the selector's animations and state changes redraw this view.
   */
  public boolean verifyDrawable(Drawable drawable)
  {
    return (this.mSelector == drawable) || (super.verifyDrawable(drawable));
  }

  /**
   * Posted by keyPressed; after the long-press timeout it performs a long press on the selected
   * item if the list is still pressed.
   */
  private class CheckForKeyLongPress extends HtcAbsListView2.WindowRunnnable
    implements Runnable
  {
    private CheckForKeyLongPress()
    {
      super();
    }

    public void run()
    {
      if ((HtcAbsListView2.this.isPressed()) && (HtcAbsListView2.this.mSelectedPosition >= 0))
      {
        int index = HtcAbsListView2.this.mSelectedPosition - HtcAbsListView2.this.mFirstPosition;
        View child = HtcAbsListView2.this.getChildAt(index);
        if (!HtcAbsListView2.this.mDataChanged)
        {
          boolean handled = false;
          // A long press is performed only in the same window and with focus; a handled one clears
          // the pressed states.
          if (sameWindow())
            handled = HtcAbsListView2.this.performLongPress(child, HtcAbsListView2.this.mSelectedPosition, HtcAbsListView2.this.mSelectedRowId);
          if (handled)
          {
            HtcAbsListView2.this.setPressed(false);
            child.setPressed(false);
          }
        }
        else
        {
          // The data changed while waiting, so the press is dropped without a long press.
          HtcAbsListView2.this.setPressed(false);
          if (child != null)
            child.setPressed(false);
        }
      }
    }
  }

  /**
   * Posted by CheckForTap. When it fires, it offers a long press on the anchored item, and the
   * touch mode then decides whether ACTION_UP still clicks.
   */
  private class CheckForLongPress extends HtcAbsListView2.WindowRunnnable
    implements Runnable
  {
    private CheckForLongPress()
    {
      super();
    }

    public void run()
    {
      int motionPosition = HtcAbsListView2.this.mMotionPosition;
      View child = HtcAbsListView2.this.getChildAt(motionPosition - HtcAbsListView2.this.mFirstPosition);
      if (child != null)
      {
        int longPressPosition = HtcAbsListView2.this.mMotionPosition;
        long longPressId = HtcAbsListView2.this.mAdapter.getItemId(HtcAbsListView2.this.mMotionPosition);
        boolean handled = false;
        if ((sameWindow()) && (!HtcAbsListView2.this.mDataChanged))
          handled = HtcAbsListView2.this.performLongPress(child, longPressPosition, longPressId);
        // Not handled: done-waiting (2), so a later up still clicks the item.
        if (!handled)
        {
          HtcAbsListView2.this.mTouchMode = 2;
          return;
        }
        // Handled: rest mode, so the next up matches no click state and performs no click.
        HtcAbsListView2.this.mTouchMode = -1;
        HtcAbsListView2.this.setPressed(false);
        child.setPressed(false);
      }
    }
  }

  /**
   * Runs after the tap timeout: if the finger is still down without dragging, the tap is confirmed
   * and the item drawn pressed, and the long-press check is scheduled.
   */
  final class CheckForTap
    implements Runnable
  {
    CheckForTap()
    {
    }

    public void run()
    {
      if (HtcAbsListView2.this.mTouchMode == 0)
      {
        HtcAbsListView2.this.mTouchMode = 1;
        View child = HtcAbsListView2.this.getChildAt(HtcAbsListView2.this.mMotionPosition - HtcAbsListView2.this.mFirstPosition);
        if ((child != null) && (!child.hasFocusable()))
        {
          HtcAbsListView2.this.mLayoutMode = 0;
          // Changed data skips the press feedback and goes straight to done-waiting.
          if (HtcAbsListView2.this.mDataChanged)
          {
            HtcAbsListView2.this.mTouchMode = 2;
            return;
          }
          HtcAbsListView2.this.layoutChildren();
          child.setPressed(true);
          HtcAbsListView2.this.positionSelector(child);
          HtcAbsListView2.this.setPressed(true);
          int longPressTimeout = ViewConfiguration.getLongPressTimeout();
          boolean longClickable = HtcAbsListView2.this.isLongClickable();
          if (HtcAbsListView2.this.mSelector != null)
          {
            Drawable current = HtcAbsListView2.this.mSelector.getCurrent();
            if ((current != null) && ((current instanceof TransitionDrawable)))
            {
              if (longClickable)
                ((TransitionDrawable)current).startTransition(longPressTimeout);
              else
                ((TransitionDrawable)current).resetTransition();
            }
          }
          // A list that is not long-clickable needs no long-press wait, so it goes to done-waiting
          // at once.
          if (!longClickable)
          {
            HtcAbsListView2.this.mTouchMode = 2;
            return;
          }
          if (HtcAbsListView2.this.mPendingCheckForLongPress == null)
            HtcAbsListView2.this.mPendingCheckForLongPress = new CheckForLongPress();
          // The attach count is captured so the long press is dropped after a reattach.
          HtcAbsListView2.this.mPendingCheckForLongPress.rememberWindowAttachCount();
          HtcAbsListView2.this.postDelayed(HtcAbsListView2.this.mPendingCheckForLongPress, longPressTimeout);
        }
      }
    }
  }

  /**
   * Drives a fling one animation frame at a time. It scrolls by the change in the scroller's value
   * since the last frame and stops when the scroller ends or a step cannot move the anchor.
   */
  protected class FlingRunnable
    implements Runnable
  {
    /**
     * Scroller coordinates from the previous frame; each frame scrolls by the difference.
     */
    protected int mLastFlingX;
    protected int mLastFlingY;
    protected HtcScroller mScroller;

    public FlingRunnable()
    {
      this.mScroller = new HtcScroller(HtcAbsListView2.this.getContext());
    }

    /**
     * Returns to rest, reports idle and ends scroll caching.
     */
    protected void endFling()
    {
      HtcAbsListView2.this.mTouchMode = -1;
      HtcAbsListView2.this.reportScrollStateChange(0);
      HtcAbsListView2.this.clearScrollingCache();
    }

    public void run()
    {
      // A new touch or a resurrected selection takes the list out of fling mode, which ends the
      // loop on the next frame without endFling.
      if (HtcAbsListView2.this.mTouchMode != 4)
        return;
      if ((HtcAbsListView2.this.mItemCount != 0) && (HtcAbsListView2.this.getChildCount() != 0))
      {
        HtcScroller scroller = this.mScroller;
        boolean more = scroller.computeScrollOffset();
        int y = scroller.getCurrY();
        int x = scroller.getCurrX();
        // The previous value minus the current value gives the step. A positive step moves the
        // content toward the end of the axis, like dragging the finger that way.
        int delta;
        if (HtcAbsListView2.this.isHorizontalStyle())
          delta = this.mLastFlingX - x;
        else
          delta = this.mLastFlingY - y;
        int clampedDelta;
        // The anchor is the first child for positive steps and the last child for negative ones,
        // and the step is capped below the inner size.
        if (delta > 0)
        {
          HtcAbsListView2.this.mMotionPosition = HtcAbsListView2.this.mFirstPosition;
          View firstView = HtcAbsListView2.this.getChildAt(0);
          if (HtcAbsListView2.this.isHorizontalStyle())
          {
            HtcAbsListView2.this.mMotionViewOriginalLeft = firstView.getLeft();
            clampedDelta = Math.min(-1 + (HtcAbsListView2.this.getWidth() - HtcAbsListView2.this.mPaddingRight - HtcAbsListView2.this.mPaddingLeft), delta);
          }
          else
          {
            HtcAbsListView2.this.mMotionViewOriginalTop = firstView.getTop();
            clampedDelta = Math.min(-1 + (HtcAbsListView2.this.getHeight() - HtcAbsListView2.this.mPaddingBottom - HtcAbsListView2.this.mPaddingTop), delta);
          }
        }
        else
        {
          int offsetToLast = -1 + HtcAbsListView2.this.getChildCount();
          HtcAbsListView2.this.mMotionPosition = (offsetToLast + HtcAbsListView2.this.mFirstPosition);
          View lastView = HtcAbsListView2.this.getChildAt(offsetToLast);
          if (HtcAbsListView2.this.isHorizontalStyle())
          {
            HtcAbsListView2.this.mMotionViewOriginalLeft = lastView.getLeft();
            clampedDelta = Math.min(-1 + (HtcAbsListView2.this.getWidth() - HtcAbsListView2.this.mPaddingRight - HtcAbsListView2.this.mPaddingLeft), delta);
          }
          else
          {
            HtcAbsListView2.this.mMotionViewOriginalTop = lastView.getTop();
            clampedDelta = Math.min(-1 + (HtcAbsListView2.this.getHeight() - HtcAbsListView2.this.mPaddingBottom - HtcAbsListView2.this.mPaddingTop), delta);
          }
        }
        // The same value is used as both total and step, since each frame is re-anchored.
        HtcAbsListView2.this.trackMotionScroll(clampedDelta, clampedDelta);
        View motionView = HtcAbsListView2.this.getChildAt(HtcAbsListView2.this.mMotionPosition - HtcAbsListView2.this.mFirstPosition);
        // If the anchor child is not where trackMotionScroll predicted, the fling hit an end and
        // stops.
        if (motionView != null)
        {
          if (HtcAbsListView2.this.isHorizontalStyle())
          {
            if (motionView.getLeft() != HtcAbsListView2.this.mMotionViewNewLeft)
              more = false;
          }
          else if (motionView.getTop() != HtcAbsListView2.this.mMotionViewNewTop)
          {
            more = false;
          }
        }
        if (more)
        {
          if (HtcAbsListView2.this.isHorizontalStyle())
            this.mLastFlingX = x;
          else
            this.mLastFlingY = y;
          // Schedules the next frame on the animation timer.
          HtcAbsListView2.this.postOnAnimation(this);
          return;
        }
        endFling();
        return;
      }
      endFling();
    }

    /**
     * Starts a fling and schedules the first frame. The scroller runs between 0 and
     * Integer.MAX_VALUE, so a negative velocity starts at the top of that range and a positive one
     * at 0, leaving room to travel.
     */
    public void start(int initialVelocity)
    {
      if (HtcAbsListView2.this.isHorizontalStyle())
      {
        int initialX;
        if (initialVelocity < 0)
          initialX = Integer.MAX_VALUE;
        else
          initialX = 0;
        this.mLastFlingX = initialX;
        this.mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
      }
      else
      {
        int initialY;
        if (initialVelocity < 0)
          initialY = Integer.MAX_VALUE;
        else
          initialY = 0;
        this.mLastFlingY = initialY;
        this.mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
      }
      // Fling mode must be set before the first frame, because run() exits in any other mode.
      HtcAbsListView2.this.mTouchMode = 4;
      HtcAbsListView2.this.postOnAnimation(this);
    }
  }

  /**
   * Child layout params carrying the item's view type, which the recycler reads.
   */
  public static class LayoutParams extends ViewGroup.LayoutParams
  {
    boolean recycledHeaderFooter;
    /**
     * A negative view type is never recycled; -2 is also left out of the active views, and
     * scrapActiveViews skips -1.
     */
    int viewType;

    public LayoutParams(int width, int height)
    {
      super(width, height);
    }

    public LayoutParams(int width, int height, int viewType)
    {
      super(width, height);
      this.viewType = viewType;
    }

    public LayoutParams(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public LayoutParams(ViewGroup.LayoutParams source)
    {
      super(source);
    }
  }

  /**
   * Client callbacks for scroll position and scroll state; the state constants match the values
   * reportScrollStateChange sends.
   */
  public static abstract interface OnScrollListener
  {
    public static final int SCROLL_STATE_FLING = 2;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    public abstract void onScroll(HtcAbsListView2 view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    public abstract void onScrollStateChanged(HtcAbsListView2 view, int scrollState);
  }

  /**
   * Posted on ACTION_UP to click an item; mChild and mClickMotionPosition are filled in just
   * before each post.
   */
  protected class PerformClick extends HtcAbsListView2.WindowRunnnable
    implements Runnable
  {
    View mChild;
    int mClickMotionPosition;

    protected PerformClick()
    {
      super();
    }

    public void run()
    {
      // The click is dropped if the data changed, the adapter is gone or empty, the position is
      // out of range, or the window changed or lost focus.
      if ((HtcAbsListView2.this.mDataChanged) || (HtcAbsListView2.this.mAdapter == null) || (HtcAbsListView2.this.mItemCount <= 0) || (this.mClickMotionPosition >= HtcAbsListView2.this.mAdapter.getCount()) || (!sameWindow()))
        return;
      HtcAbsListView2.this.performItemClick(this.mChild, this.mClickMotionPosition, HtcAbsListView2.this.getAdapter().getItemId(this.mClickMotionPosition));
    }
  }

  /**
   * Holds views between layouts: active views taken from the children at layout time, and scrap
   * piles, one per view type, for views that scrolled off. setViewTypeCount must run before views
   * are added or taken.
   */
  class RecycleBin
  {
    /**
     * Indexed from mFirstActivePosition; each slot can be taken only once.
     */
    private View[] mActiveViews = new View[0];
    /**
     * The pile for view type 0, used alone when there is a single view type.
     */
    private ArrayList<View> mCurrentScrap;
    private int mFirstActivePosition;
    private RecyclerListener mRecyclerListener;
    /**
     * One pile per adapter view type, indexed by type.
     */
    private ArrayList<View>[] mScrapViews;
    private int mViewTypeCount;

    RecycleBin()
    {
    }

    /**
     * Caps each pile at the active array's length and fully removes the extra views from the end.
     * Example: 12 scrap views and 8 active slots remove 4.
     */
    private void pruneScrapViews()
    {
      int maxViews = this.mActiveViews.length;
      int viewTypeCount = this.mViewTypeCount;
      ArrayList<View>[] scrapViews = this.mScrapViews;
      for (int i = 0; i < viewTypeCount; i++)
      {
        ArrayList<View> scrapPile = scrapViews[i];
        int size = scrapPile.size();
        int extras = size - maxViews;
        int index = size - 1;
        for (int j = 0; j < extras; j++)
        {
          HtcAbsListView2.this.removeDetachedView(scrapPile.remove(index), false);
          index--;
        }
      }
    }

    /**
     * Views with no params or a negative type are ignored; others go to the pile for their type,
     * and the listener is told.
     */
    void addScrapView(View scrap)
    {
      LayoutParams lp = (LayoutParams)scrap.getLayoutParams();
      if (lp == null)
        return;
      int viewType = lp.viewType;
      if (!shouldRecycleViewType(viewType))
        return;
      if (this.mViewTypeCount == 1)
        this.mCurrentScrap.add(scrap);
      else
        this.mScrapViews[viewType].add(scrap);
      if (this.mRecyclerListener != null)
        this.mRecyclerListener.onMovedToScrapHeap(scrap);
    }

    /**
     * Removes every scrap view, emptying each pile from the end, and fully removes each one from
     * the list.
     */
    void clear()
    {
      if (this.mViewTypeCount == 1)
      {
        ArrayList<View> scrap = this.mCurrentScrap;
        int scrapCount = scrap.size();
        for (int i = 0; i < scrapCount; i++)
          HtcAbsListView2.this.removeDetachedView(scrap.remove(scrapCount - 1 - i), false);
      }
      else
      {
        int typeCount = this.mViewTypeCount;
        for (int i = 0; i < typeCount; i++)
        {
          ArrayList<View> scrap = this.mScrapViews[i];
          int scrapCount = scrap.size();
          for (int j = 0; j < scrapCount; j++)
            HtcAbsListView2.this.removeDetachedView(scrap.remove(scrapCount - 1 - j), false);
        }
      }
    }

    /**
     * Records the current children by position; the array only grows, and views of type -2 are not
     * kept.
     */
    void fillActiveViews(int childCount, int firstActivePosition)
    {
      if (this.mActiveViews.length < childCount)
        this.mActiveViews = new View[childCount];
      this.mFirstActivePosition = firstActivePosition;
      View[] activeViews = this.mActiveViews;
      for (int i = 0; i < childCount; i++)
      {
        View child = HtcAbsListView2.this.getChildAt(i);
        LayoutParams lp = (LayoutParams)child.getLayoutParams();
        if ((lp != null) && (lp.viewType != -2))
          activeViews[i] = child;
      }
    }

    /**
     * Takes the active view for a position and empties its slot, so one view is never given out
     * twice.
     */
    View getActiveView(int position)
    {
      int index = position - this.mFirstActivePosition;
      View[] activeViews = this.mActiveViews;
      if ((index >= 0) && (index < activeViews.length))
      {
        View match = activeViews[index];
        activeViews[index] = null;
        return match;
      }
      return null;
    }

    /**
     * With one view type, the most recently added scrap is returned; otherwise the pile matching
     * the adapter's type for that position is used. A type outside the piles gives null.
     */
    View getScrapView(int position)
    {
      if (this.mViewTypeCount == 1)
      {
        ArrayList<View> scrapViews = this.mCurrentScrap;
        int size = scrapViews.size();
        if (size > 0)
          return scrapViews.remove(size - 1);
        return null;
      }
      // The adapter's item type selects the pile, so a reused view matches what getView expects.
      int whichScrap = HtcAbsListView2.this.mAdapter.getItemViewType(position);
      if ((whichScrap >= 0) && (whichScrap < this.mScrapViews.length))
      {
        ArrayList<View> scrapViews = this.mScrapViews[whichScrap];
        int size = scrapViews.size();
        if (size > 0)
          return scrapViews.remove(size - 1);
      }
      return null;
    }

    /**
     * Copies all scrap into the caller's list without emptying the piles.
     */
    void reclaimScrapViews(List<View> views)
    {
      if (this.mViewTypeCount == 1)
      {
        views.addAll(this.mCurrentScrap);
        return;
      }
      int viewTypeCount = this.mViewTypeCount;
      ArrayList<View>[] scrapViews = this.mScrapViews;
      for (int i = 0; i < viewTypeCount; i++)
        views.addAll(scrapViews[i]);
    }

    /**
     * Moves every active view not taken during layout into scrap, telling the listener, then trims
     * the piles.
     */
    void scrapActiveViews()
    {
      View[] activeViews = this.mActiveViews;
      boolean hasListener = this.mRecyclerListener != null;
      boolean multipleScraps = this.mViewTypeCount > 1;
      ArrayList<View> scrapViews = this.mCurrentScrap;
      int count = activeViews.length;
      for (int i = 0; i < count; i++)
      {
        View victim = activeViews[i];
        if (victim != null)
        {
          int whichScrap = ((LayoutParams)victim.getLayoutParams()).viewType;
          activeViews[i] = null;
          // Type -1 is skipped, so those views are not reused.
          if (whichScrap != -1)
          {
            if (multipleScraps)
              scrapViews = this.mScrapViews[whichScrap];
            scrapViews.add(victim);
            if (hasListener)
              this.mRecyclerListener.onMovedToScrapHeap(victim);
          }
        }
      }
      pruneScrapViews();
    }

    /**
     * Makes new empty piles for the given count, replacing the old ones; a count below 1 throws.
     */
    public void setViewTypeCount(int viewTypeCount)
    {
      if (viewTypeCount < 1)
        throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
      ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
      for (int i = 0; i < viewTypeCount; i++)
        scrapViews[i] = new ArrayList<View>();
      this.mViewTypeCount = viewTypeCount;
      this.mCurrentScrap = scrapViews[0];
      this.mScrapViews = scrapViews;
    }

    /**
     * Views with a negative type are never recycled.
     */
    public boolean shouldRecycleViewType(int viewType)
    {
      return viewType >= 0;
    }
  }

  /**
   * Told whenever a view moves into scrap or is handed back through reclaimViews.
   */
  public static abstract interface RecyclerListener
  {
    public abstract void onMovedToScrapHeap(View view);
  }

  /**
   * Parcelable scroll state for onSaveInstanceState and onRestoreInstanceState.
   */
  static class SavedState extends View.BaseSavedState
  {
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
    {
      public SavedState createFromParcel(Parcel in)
      {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size)
      {
        return new SavedState[size];
      }
    };
    String filter;
    long firstId;
    int height;
    int position;
    long selectedId;
    int viewLeft;
    int viewTop;
    int width;

    /**
     * Fields are read in the same order writeToParcel writes them, and both must change together.
     */
    private SavedState(Parcel in)
    {
      super(in);
      this.selectedId = in.readLong();
      this.firstId = in.readLong();
      this.viewTop = in.readInt();
      this.viewLeft = in.readInt();
      this.position = in.readInt();
      this.height = in.readInt();
      this.width = in.readInt();
      this.filter = in.readString();
    }

    SavedState(Parcelable superState)
    {
      super(superState);
    }

    public String toString()
    {
      return "AbsListView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " selectedId=" + this.selectedId + " firstId=" + this.firstId + " viewTop=" + this.viewTop + " viewLeft=" + this.viewLeft + " position=" + this.position + " height=" + this.height + " width=" + this.width + " filter=" + this.filter + "}";
    }

    public void writeToParcel(Parcel out, int flags)
    {
      super.writeToParcel(out, flags);
      out.writeLong(this.selectedId);
      out.writeLong(this.firstId);
      out.writeInt(this.viewTop);
      out.writeInt(this.viewLeft);
      out.writeInt(this.position);
      out.writeInt(this.height);
      out.writeInt(this.width);
      out.writeString(this.filter);
    }
  }

  /**
   * Told the release velocity, in pixels per second along the active axis, just before a fling
   * starts.
   */
  public static abstract interface VelocityListener
  {
    public abstract void onInitVelocity(int velocity);
  }

  /**
   * Base class for delayed actions; the attach count remembered when posting lets sameWindow
   * reject runs after a reattach.
   */
  private class WindowRunnnable
  {
    private int mOriginalAttachCount;

    private WindowRunnnable()
    {
    }

    public void rememberWindowAttachCount()
    {
      this.mOriginalAttachCount = HtcAbsListView2.this.getWindowAttachCount();
    }

    /**
     * True only while the list has window focus and its window attach count matches the one
     * remembered.
     */
    public boolean sameWindow()
    {
      return (HtcAbsListView2.this.hasWindowFocus()) && (HtcAbsListView2.this.getWindowAttachCount() == this.mOriginalAttachCount);
    }
  }
}
