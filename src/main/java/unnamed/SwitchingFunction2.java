/*
 * Packs many unrelated two-argument callbacks into one Function2, with kind choosing what each
 * invoke does. Some kinds forward to static UI or manager handlers and return Unit. Others are
 * fold steps over coroutine context elements: they build a display string, merge contexts with the
 * interceptor kept last, count, find or update thread-context elements. Arguments are cast to the
 * types each kind expects, so a mismatched pair throws ClassCastException.
 */
package unnamed;

import com.jaltaria.rcloud.container.PlayerPanel;
import com.jaltaria.rcloud.container.QueuePanel;
import com.jaltaria.rcloud.container.SettingPanel;
import com.jaltaria.rcloud.container.site.BottomCustomPanel;
import com.jaltaria.rcloud.manager.QueueManager;
import com.jaltaria.rcloud.manager.SongOperateManager;
import com.jaltaria.rcloud.photoview.model.Photo;
import com.jaltaria.rcloud.photoview.model.Video;
import com.jaltaria.rcloud.photoview.ui.PhotoAdapter;
import com.jaltaria.rcloud.photoview.ui.PhotoGroupAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoAdapter;
import com.jaltaria.rcloud.photoview.ui.VideoGalleryFragment;
import com.jaltaria.rcloud.photoview.ui.VideoGroupAdapter;
import com.jaltaria.rcloud.toolkit.PlayController;
import com.jaltaria.rcloud.toolkit.PlayerViewController;

import kotlin.Unit;
import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.ThreadContextElement;
import kotlinx.coroutines.internal.ThreadLocalElement;

public final class SwitchingFunction2 implements Function2 {
    /**
     * Fixed at construction; values of 25 and above, and negative values, fall to the default
     * branch, which treats the arguments as a video and an index.
     */
    public final int kind;

    public SwitchingFunction2(final int kind3) {
        this.kind = kind3;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (kind) {
            case 0: {
                final String text = (String) o;
                BottomCustomPanel.updateBlurEffectFromSlider(text, (Integer) o2);
                return Unit.INSTANCE;
            }
            // Fold step that joins element descriptions; folding over elements A and B from ""
            // gives "A", then "A, B".
            case 1: {
                final String text = (String) o;
                final CoroutineContext.Element element = (CoroutineContext.Element) o2;
                return text.length() == 0 ? element.toString() : text + ", " + element;
            }
            case 2: {
                // Adds an element to a context, keeping the interceptor as the outermost element
                final CoroutineContext acc = (CoroutineContext) o;
                final CoroutineContext.Element element = (CoroutineContext.Element) o2;
                // When acc holds nothing but an element with this key, removed is empty and the
                // element alone is the result.
                CoroutineContext result = element;
                // Dropping any element with the same key first makes the new element replace it.
                final CoroutineContext removed = acc.minusKey(element.getKey());
                final EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
                // Example: acc is Job plus a Dispatcher interceptor and element is Name; removed
                // still holds both, left is Job, and the result is ((Job, Name), Dispatcher).
                if (removed != empty) {
                    final ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
                    final ContinuationInterceptor interceptor = (ContinuationInterceptor) removed.get(key);
                    // CombinedContext takes the left part first and the outermost element second.
                    if (interceptor == null) {
                        result = new CombinedContext(removed, element);
                    } else {
                        final CoroutineContext left = removed.minusKey(key);
                        // If only the interceptor remained, the element goes before it.
                        if (left == empty) {
                            result = new CombinedContext(result, interceptor);
                        } else {
                            result = new CombinedContext(new CombinedContext(left, element), interceptor);
                        }
                    }
                }
                return result;
            }
            case 3: {
                // Returns the first argument unchanged and ignores the second; a first argument
                // that is not a Boolean throws.
                return (Boolean) o;
            }
            case 4: {
                // Kinds 4 and 5 behave the same: plus adds the element and replaces any element
                // with the same key.
                return ((CoroutineContext) o).plus((CoroutineContext.Element) o2);
            }
            case 5: {
                return ((CoroutineContext) o).plus((CoroutineContext.Element) o2);
            }
            case 6: {
                // Adds a whole context rather than a single element, using the interface's default
                // plus.
                return CoroutineContext.DefaultImpls.plus((CoroutineContext) o, (CoroutineContext) o2);
            }
            case 7: {
                // Returns the handler's own result instead of Unit, as kinds 8, 23 and the default
                // do.
                return PhotoAdapter.emptyPhotoClickListener((Photo) o, (Integer) o2);
            }
            case 8: {
                return PhotoGroupAdapter.emptyPhotoClickListener((Photo) o, (Integer) o2);
            }
            case 9: {
                PlayController.onCoverCacheProgress((Integer) o, (Integer) o2);
                return Unit.INSTANCE;
            }
            case 10: {
                final boolean booleanValue = (Boolean) o;
                PlayerPanel.handleFavoriteToggleResult(booleanValue, (String) o2);
                return Unit.INSTANCE;
            }
            case 11: {
                final boolean booleanValue = (Boolean) o;
                PlayerViewController.ignoreFavoriteResult(booleanValue, (String) o2);
                return Unit.INSTANCE;
            }
            case 12: {
                QueuePanel.onItemSelected((QueueManager.QueueItem) o, (Integer) o2);
                return Unit.INSTANCE;
            }
            case 13: {
                final int intValue = (Integer) o;
                // Unboxing throws NullPointerException if the count is null.
                return intValue + 1;
            }
            // Kinds 14 to 18 are the callbacks of the panel's five settings lists, which share one
            // handler.
            case 14: {
                SettingPanel.onSettingToggled((String) o, (Boolean) o2);
                return Unit.INSTANCE;
            }
            case 15: {
                SettingPanel.onSettingToggled((String) o, (Boolean) o2);
                return Unit.INSTANCE;
            }
            case 16: {
                SettingPanel.onSettingToggled((String) o, (Boolean) o2);
                return Unit.INSTANCE;
            }
            case 17: {
                SettingPanel.onSettingToggled((String) o, (Boolean) o2);
                return Unit.INSTANCE;
            }
            case 18: {
                SettingPanel.onSettingToggled((String) o, (Boolean) o2);
                return Unit.INSTANCE;
            }
            case 19: {
                final boolean booleanValue = (Boolean) o;
                SongOperateManager.ignoreToggleResult(booleanValue, (String) o2);
                return Unit.INSTANCE;
            }
            case 20: {
                // Counts thread-state elements; a zero count yields the element itself
                final CoroutineContext.Element element = (CoroutineContext.Element) o2;
                // Example: starting from 0, the first thread element yields that element; at the
                // next one, o is that element and not an Integer, so it counts as 1 and the result
                // is 2. Other elements pass o through unchanged.
                if (element instanceof ThreadContextElement) {
                    Integer count = null;
                    if (o instanceof Integer) {
                        count = (Integer) o;
                    }
                    int intValue;
                    if (count != null) {
                        intValue = count;
                    } else {
                        intValue = 1;
                    }
                    if (intValue == 0) {
                        return element;
                    }
                    return intValue + 1;
                } else {
                    return o;
                }
            }
            case 21: {
                final ThreadContextElement<?> found = (ThreadContextElement<?>) o;
                final CoroutineContext.Element element = (CoroutineContext.Element) o2;
                // Keeps the first thread element found; once one is set, every later element is
                // ignored.
                if (found != null) {
                    return found;
                }
                return element instanceof ThreadContextElement ? (ThreadContextElement<?>) element : null;
            }
            case 22: {
                final ThreadStateHolder state = (ThreadStateHolder) o;
                final CoroutineContext.Element element = (CoroutineContext.Element) o2;
                // Other elements leave the state alone; returning state lets the fold carry it on
                // to the next element.
                if (element instanceof ThreadContextElement) {
                    final ThreadContextElement<?> threadElement = (ThreadContextElement<?>) element;
                    final CoroutineContext context = state.context;
                    // Every ThreadContextElement reaching here updates its own thread state.
                    state.store(threadElement, threadElement.updateThreadContext(context));
                }
                return state;
            }
            case 23: {
                return VideoAdapter.noOpVideoAction((Video) o, (Integer) o2);
            }
            case 24: {
                VideoGalleryFragment.onPrepareVideo((Video) o, (Integer) o2);
                return Unit.INSTANCE;
            }
            default: {
                return VideoGroupAdapter.noOpVideoAction((Video) o, (Integer) o2);
            }
        }
    }
}
