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

/**
 * Applies one of many two-argument operations chosen by kind; each kind expects its own argument
 * types, and a mismatch throws ClassCastException.
 */
public final class SwitchingFunction2 implements BinaryOperation {
    public final int kind;

    public SwitchingFunction2(final int kind3) {
        this.kind = kind3;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (kind) {
            case 0: {
                final String text = (String) o;
                return BottomCustomPanel.onItemChosen((Integer) o2, text);
            }
            case 1: {
                final String text = (String) o;
                final ContextElement element = (ContextElement) o2;
                // Joins the text into a comma-separated list without a leading separator, e.g. ""
                // and A gives "A", then "A" and B gives "A, B".
                return text.length() == 0 ? element.toString() : text + ", " + element;
            }
            case 2: {
                // Adds an element to a context, keeping the interceptor as the outermost element
                final ExecutionContext acc = (ExecutionContext) o;
                final ContextElement element = (ContextElement) o2;
                ExecutionContext result = element;
                // Removing the element's key first means adding an element with an existing key
                // replaces the old one instead of duplicating it.
                final ExecutionContext removed = acc.minusKey(element.getKey());
                final EmptyContext empty = EmptyContext.INSTANCE;
                // If nothing else remains, the result is the element alone.
                if (removed != empty) {
                    final InterceptorKey key = InterceptorKey.INSTANCE;
                    // The interceptor is taken out and rewrapped as the outermost part, so it
                    // stays first however many elements are added.
                    final ContextInterceptor interceptor = (ContextInterceptor) removed.get(key);
                    if (interceptor == null) {
                        result = new CombinedElements(element, removed);
                    } else {
                        final ExecutionContext left = removed.minusKey(key);
                        if (left == empty) {
                            result = new CombinedElements(interceptor, result);
                        } else {
                            result = new CombinedElements(interceptor, new CombinedElements(element, left));
                        }
                    }
                }
                return result;
            }
            case 3: {
                // Returns the first argument unchanged and ignores the second.
                return (Boolean) o;
            }
            case 4: {
                return ((ExecutionContext) o).plus((ContextElement) o2);
            }
            case 5: {
                return ((ExecutionContext) o).plus((ContextElement) o2);
            }
            case 6: {
                return ContextFolds.fold(o, o2);
            }
            case 7: {
                return PhotoAdapter.onPhotoClicked((Photo) o, (Integer) o2);
            }
            case 8: {
                return PhotoGroupAdapter.onPhotoClicked((Photo) o, (Integer) o2);
            }
            case 9: {
                return PlayController.onProgressChanged((Integer) o, (Integer) o2);
            }
            case 10: {
                final boolean booleanValue = (Boolean) o;
                return PlayerPanel.onOptionToggled((String) o2, booleanValue);
            }
            case 11: {
                final boolean booleanValue = (Boolean) o;
                return PlayerViewController.onOptionToggled((String) o2, booleanValue);
            }
            case 12: {
                return QueuePanel.onQueueItemClicked((QueueManager.QueueItem) o, (Integer) o2);
            }
            case 13: {
                final int intValue = (Integer) o;
                // Ignores the second argument; e.g. 4 gives 5.
                return intValue + 1;
            }
            case 14: {
                return SettingPanel.onSwitchToggled((String) o, (Boolean) o2);
            }
            case 15: {
                return SettingPanel.onOptionToggled((String) o, (Boolean) o2);
            }
            case 16: {
                return SettingPanel.onSettingToggled((String) o, (Boolean) o2);
            }
            case 17: {
                return SettingPanel.onPreferenceToggled((String) o, (Boolean) o2);
            }
            case 18: {
                return SettingPanel.onFlagToggled((String) o, (Boolean) o2);
            }
            case 19: {
                final boolean booleanValue = (Boolean) o;
                return SongOperateManager.onOperationToggled((String) o2, booleanValue);
            }
            case 20: {
                // Counts thread-state elements; a zero count yields the element itself
                final ContextElement element = (ContextElement) o2;
                if (element instanceof ThreadStateElement) {
                    Integer count = null;
                    // A missing or non-Integer accumulator counts as 1, so the first thread-state
                    // element yields 2; an accumulator of 2 yields 3.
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
                    // Other elements leave the accumulator unchanged.
                    return o;
                }
            }
            case 21: {
                final ThreadStateElement found = (ThreadStateElement) o;
                final ContextElement element = (ContextElement) o2;
                if (found != null) {
                    // Keeps the first thread-state element found; later ones are ignored.
                    return found;
                }
                return element instanceof ThreadStateElement ? (ThreadStateElement) element : null;
            }
            case 22: {
                final ThreadStateHolder state = (ThreadStateHolder) o;
                final ContextElement element = (ContextElement) o2;
                if (element instanceof ThreadStateElement) {
                    final ThreadStateElement threadElement = (ThreadStateElement) element;
                    final ExecutionContext context = state.context;
                    // Every ThreadStateElement reaching here must also be a
                    // ThreadLocalValueElement, or this cast throws ClassCastException.
                    state.store(threadElement, ((ThreadLocalValueElement) threadElement).captureState());
                }
                return state;
            }
            case 23: {
                return VideoAdapter.onVideoClicked((Video) o, (Integer) o2);
            }
            case 24: {
                return VideoGalleryFragment.onVideoClicked((Video) o, (Integer) o2);
            }
            // Handles every kind not listed above, including negative values.
            default: {
                return VideoGroupAdapter.onVideoClicked((Video) o, (Integer) o2);
            }
        }
    }
}
