/*
 * Holds two cards, a list, a context and a kind that are all fixed at construction. On click, kind
 * 0 calls QualityPanel.onCoolTypeClicked and every other kind calls onCloudTypeClicked. Both calls
 * take the same arguments in the same order.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltaria.rcloud.container.QualityPanel;
import com.jaltaria.rcloud.theme.TraceMaterialCardView;

/**
 * Click listener that forwards both cards, the list and the context to a QualityPanel handler; the
 * clicked view itself is not passed on.
 */
public final class QualityClickListener implements View.OnClickListener {
    public final Context context;

    public final TraceMaterialCardView firstCard;
    public final int kind;
    public final RecyclerView recyclerView;

    public final TraceMaterialCardView secondCard;

    /**
     * kind comes last among the parameters but is stored first, and it is never changed
     * afterwards.
     */
    public QualityClickListener(final TraceMaterialCardView firstCard2, final TraceMaterialCardView secondCard2, final RecyclerView recyclerView2, final Context context2, int k) {
        this.kind = k;
        this.firstCard = firstCard2;
        this.secondCard = secondCard2;
        this.recyclerView = recyclerView2;
        this.context = context2;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        Context context2 = this.context;
        RecyclerView recyclerView2 = this.recyclerView;
        TraceMaterialCardView traceMaterialCardView = this.secondCard;
        TraceMaterialCardView traceMaterialCardView2 = this.firstCard;
        // Any value other than 0, negatives included, takes the default branch.
        switch (i) {
            case 0:
                QualityPanel.onCoolTypeClicked(traceMaterialCardView2, traceMaterialCardView, recyclerView2, context2);
                return;
            default:
                QualityPanel.onCloudTypeClicked(traceMaterialCardView2, traceMaterialCardView, recyclerView2, context2);
                return;
        }
    }
}
