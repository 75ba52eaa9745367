/*
 * Shows a list of ENotice items as cards in a RecyclerView, keeping its own copy of the list and
 * reporting each change through the matching notify call. onCreateViewHolder inflates a card, and
 * onBindViewHolder passes the item at a position to ViewHolder.setData, which fills the text
 * fields and stores the position and item as view tags. Three shared listener instances read those
 * tags back on click. Taps and long taps on a card go to the registered
 * OnRecyclerViewItemClickListener, while the favorite and display buttons update the favorites
 * cache or start a download.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.ENoticeCache;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.CardViewEx;
import com.fendenia.eblagh.widget.CheckableImageView;
import com.fendenia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

class ENoticeAdapter
        extends RecyclerView.Adapter
{
    /**
     * Null until setNotices is called, and insertNotice, removeNotice, updateNotice and addNotices
     * all dereference it, so setNotices must run first.
     */
    private List<ENotice> notices;
    private Context context;

    public ENoticeAdapter(Context context)
    {
        this.context = context;
    }

    public void setNotices(List<? extends ENotice> notices)
    {
        // Copies the given list, so later insertions and removals here do not change the caller's
        // list, and a wildcard-typed list can be held as List<ENotice>.
        this.notices = new ArrayList<>(notices);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // Reports zero items before setNotices has run.
        return (notices != null ? notices.size() : 0);
    }

    public void  insertNotice(int pos, ENotice notice)
    {
        // indexOf compares with ENotice.equals, so a notice equal to one already shown is not
        // added twice and no insert is notified.
        if (notices.indexOf(notice) < 0) {
            this.notices.add(pos, notice);
            notifyItemInserted(pos);
        }
    }
    public void removeNotice(ENotice notice)
    {
        // The index is read before removal because it can no longer be found afterwards;
        // notifyItemRemoved runs only when remove actually found the notice.
        int pos = notices.indexOf(notice);
        if (notices.remove(notice)) {
            notifyItemRemoved(pos);
        }
    }

    /**
     * Replaces the shown notice that equals the given one and rebinds that row; returns false and
     * changes nothing when no equal notice is shown.
     */
    public boolean updateNotice(ENotice notice)
    {
        int pos = notices.indexOf(notice);
        if (pos >= 0) {
            notices.set(pos, notice);
            notifyItemChanged(pos);
            return true;
        }
        return false;
    }

    public void addNotices(List<? extends ENotice> notices)
    {
        if (notices != null && notices.size() > 0) {
            // New items go after the current end, so with 10 shown and 5 added, the inserted range
            // starts at 10 and holds 5 items; null or empty input changes nothing.
            int startPos = this.notices.size();
            this.notices.addAll(notices);
            notifyItemRangeInserted(startPos, notices.size());
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The adapter is a raw RecyclerView.Adapter, so the holder arrives as the base type and is
        // cast to the inner ViewHolder that createItemViewHolder returns.
        bindViewHolder((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }



    /**
     * Callback for taps on a whole card; pos is the adapter position stored on the card when it
     * was last bound.
     */
    public interface OnRecyclerViewItemClickListener<T>
    {
        void onItemClick(int pos, T item);
        void onItemLongClick(int pos, T item);
    }

    /**
     * A single callback shared by all cards; while it is null, taps are ignored and long taps are
     * not consumed.
     */
    private OnRecyclerViewItemClickListener<ENotice> itemClickCallback;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener<ENotice> listener)
    {
        this.itemClickCallback = listener;
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        View cardView = CardViewEx.createCardView(parent, R.layout.enotice_item_layout);
        ViewHolder holder = new ViewHolder(cardView);
        // Stores the holder as the card's plain tag, which is separate from the keyed tags set in
        // setData.
        cardView.setTag(holder);
        return holder;
    }

    public void bindViewHolder(ViewHolder holder, int position)
    {
        holder.setData(position, notices.get(position));
    }


    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (itemClickCallback != null) {
                // Reads the keyed tags written by setData, which only the card root view carries.
                int pos = (int) v.getTag(R.id.tag_item_pos);
                ENotice notice = (ENotice) v.getTag(R.id.tag_enotice);
                itemClickCallback.onItemClick(pos, notice);
            }
        }
    };

    private  View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            boolean callbackResult = false;

            if (itemClickCallback != null) {
                int pos = (int) v.getTag(R.id.tag_item_pos);
                ENotice notice = (ENotice) v.getTag(R.id.tag_enotice);
                itemClickCallback.onItemLongClick(pos, notice);

                // The long press is consumed only when a callback received it; otherwise the event
                // is left to default handling.
                callbackResult = true;
            }

            return callbackResult;
        }
    };

    /**
     * Inner rather than static because binding reads the adapter's context and registers the
     * adapter's shared listeners.
     */
    public class ViewHolder
            extends RecyclerView.ViewHolder
    {
        private TextView docNoText;
        private TextView issueDateText;
        private TextView docTitleText;
        private TextView issuerNameText;
        private TextView dossierNoText;
        private TextView attachmentCountText;
        private TextView firstViewTimeText;
        private TextView viewCountText;
        private CheckableImageView favoriteButton;
        private TextView displayButton;

        public ViewHolder(View view)
        {
            super(view);

            docNoText = view.findViewById(R.id.txt_doc_no);
            issueDateText = view.findViewById(R.id.txt_issue_date);
            docTitleText = view.findViewById(R.id.txt_doc_title);
            issuerNameText = view.findViewById(R.id.txt_issuer_name);
            dossierNoText = view.findViewById(R.id.txt_dossier_no);
            attachmentCountText = view.findViewById(R.id.txt_attachment_count);
            firstViewTimeText = view.findViewById(R.id.txt_first_view_time);
            viewCountText = view.findViewById(R.id.txt_view_count);
            favoriteButton = view.findViewById(R.id.btn_favorite);
            // The checked state is changed explicitly by actionClickListener after the cache is
            // updated.
            favoriteButton.enableAutoCheck(false);
            // actionClickListener is an adapter field set when the adapter is constructed, so it
            // already exists when any holder is created.
            favoriteButton.setOnClickListener(actionClickListener);
            displayButton = view.findViewById(R.id.btn_display);
            displayButton.setOnClickListener(actionClickListener);
        }

        public void setData(int index, ENotice item)
        {
            // Each labelled value below is built the same way: the label string first, then the
            // value with its digits reshaped, with only the value range coloured in the accent.
            // With a label of length 8 and a value of length 5, for example, the span covers
            // indices 8 to 13.
            int color = ContextCompat.getColor(context, R.color.accent);
            SpannableStringBuilder docNoSpannable = new SpannableStringBuilder(context.getResources().getString(R.string.label_enotice));
            int startIndex = docNoSpannable.length();
            docNoSpannable.append(TextUtils.reshapeToPersianDigit(item.getDocNo()));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either
            // end of the span.
            docNoSpannable.setSpan(new ForegroundColorSpan(color), startIndex, docNoSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            docNoText.setText(docNoSpannable);
            issueDateText.setText(TextUtils.reshapeToPersianDigit(item.getIssueDate()));
            docTitleText.setText(TextUtils.reshapeToPersianDigit(item.getSubjectType()));
            issuerNameText.setText(context.getResources().getString(R.string.label_issuer) +
                    TextUtils.reshapeToPersianDigit(item.getIssuerUnitName()));

            SpannableStringBuilder dossierNoSpannable =
                    new SpannableStringBuilder(context.getResources().getString(R.string.label_dossier_no));
            startIndex = dossierNoSpannable.length();
            dossierNoSpannable.append(TextUtils.reshapeToPersianDigit(item.getDossierNo()));
            dossierNoSpannable.setSpan(new ForegroundColorSpan(color), startIndex, dossierNoSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            dossierNoText.setText(dossierNoSpannable);

            Attachment[] attachments = item.getAttachmentList();
            // ArrayUtils.isNotEmpty is false for a null array and for an empty one, so the count
            // line is hidden rather than showing zero. Visibility is set in both branches because
            // a recycled holder keeps the state left by its previous item.
            if (ArrayUtils.isNotEmpty(attachments)) {
                attachmentCountText.setVisibility(View.VISIBLE);
                SpannableStringBuilder attachmentSpannable = new SpannableStringBuilder(
                        context.getResources().getString(R.string.label_attachment_count));
                startIndex = attachmentSpannable.length();
                attachmentSpannable.append(TextUtils.reshapeToPersianDigit(String.valueOf(attachments.length)));
                attachmentSpannable.setSpan(new ForegroundColorSpan(color), startIndex, attachmentSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                attachmentCountText.setText(attachmentSpannable);
            }
            else {
                attachmentCountText.setVisibility(View.GONE);
            }
            firstViewTimeText.setText(context.getResources().getString(R.string.label_first_view_time) +
                    (TextUtils.reshapeToPersianDigit(item.getFirstViewTime())));
            viewCountText.setText(context.getResources().getString(R.string.label_view_count) +
                    (TextUtils.reshapeToPersianDigit(String.valueOf(item.getViewCount()))));

            favoriteButton.setTag(R.id.tag_enotice, item);
            // The checked state is read from the favorites cache on every bind, so a recycled
            // button never keeps the state of the notice it showed before.
            favoriteButton.setChecked(Service.getInstance().isENoticeCached(item.getId(), ENoticeCache.CacheType.FAVORITES));
            displayButton.setTag(R.id.tag_enotice, item);

            // Position and notice are stored as keyed tags on the card so the shared click
            // listeners can tell which item was tapped without per-row listener objects.
            itemView.setTag(R.id.tag_item_pos, index);
            itemView.setTag(R.id.tag_enotice, item);
            itemView.setOnClickListener(itemClickListener);
            itemView.setOnLongClickListener(itemLongClickListener);

            // Runs last so the size factor applies to the texts just set on this card.
            UIUtils.applyTextSizeFactorRecursively(itemView);
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id; each reads the
            // notice tagged on it in setData.
            switch (v.getId()) {
                case R.id.btn_favorite:
                    ENotice item = (ENotice)v.getTag(R.id.tag_enotice);
                    // The checked state before toggling decides the action: checked means the
                    // notice is a favorite, so it is removed; otherwise it is added. The toggle
                    // that follows flips the button to match.
                    if (((CheckableImageView)v).isChecked()) {
                        Service.getInstance().removeFromCache(item, ENoticeCache.CacheType.FAVORITES);
                    }
                    else {
                        Service.getInstance().cacheENotice(item, ENoticeCache.CacheType.FAVORITES);
                    }
                    ((CheckableImageView)v).toggle();
                    break;

                case R.id.btn_display:
                    item = (ENotice)v.getTag(R.id.tag_enotice);

                        UICommons.downloadDocument(context, item);
                    break;
            }
        }
    };
}
