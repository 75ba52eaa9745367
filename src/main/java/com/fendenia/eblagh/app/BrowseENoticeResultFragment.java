/*
 * Shows the notices found by a search, each with its document number and issue date in Persian
 * digits and a download button. The list is stored as JSON in the "results" argument, so it
 * survives recreation, and the adapter parses it when it is built. An EventBus handler, registered
 * from onCreateView to onDestroyView, removes a notice from the list when a REMOVE change event
 * arrives.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.ItemOffsetDecoration;
import com.fendenia.util.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseENoticeResultFragment extends Fragment {
    public static final String TAG = "browse notice result fragment";
    private RecyclerView recyclerView;
    private NewENoticeAdapter adapter;

    public BrowseENoticeResultFragment() {
    }

    public static BrowseENoticeResultFragment newInstance(List<NewENotice> results) {
        BrowseENoticeResultFragment fragment = new BrowseENoticeResultFragment();
        Bundle args = new Bundle();
        // The list is serialized to a JSON string with the service's Gson, because the Bundle
        // stores it as a plain string.
        args.putString("results", Service.getGson().toJson(results));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list data comes from the fragment arguments: the notices the search found.
        recyclerView = new RecyclerView(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // add a divider after each item for more definition
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        final ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_padding_small);
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new NewENoticeAdapter();
        recyclerView.setAdapter(adapter);

        // Registration follows the view lifecycle: onDestroyView unregisters, and a newly created
        // view registers again.
        EventBus.getDefault().register(eventHandler);

        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(eventHandler);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private class NewENoticeAdapter extends RecyclerView.Adapter<NewENoticeAdapter.ViewHolder> {
        private List<NewENotice> notices;

        public NewENoticeAdapter() {
            reload();
        }

        /**
         * Rebuilds the list from the arguments, so any earlier removals are lost. The ArrayList
         * copy is needed because Arrays.asList is fixed-size, and removeNotice would fail on it.
         */
        public void reload() {
            this.notices = new ArrayList<>(Arrays.asList(
                    Service.getGson().fromJson(getArguments().getString("results"), NewENotice[].class)));
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return notices != null ? notices.size() : 0;
        }

        /**
         * The index is taken before removal so it can be passed to notifyItemRemoved. Matching
         * uses equals. For example, removing the notice at index 2 of 5 notifies position 2, and
         * the other 4 rows shift. A notice that is not found changes nothing.
         */
        public void removeNotice(NewENotice notice) {
            int noticeIndex = notices.indexOf(notice);
            if (notices.remove(notice))
                notifyItemRemoved(noticeIndex);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_enotice_item_layout, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(position, this.notices.get(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView docNoText;
            private TextView issueDateText;
            private ImageView downloadButton;

            public ViewHolder(View root) {
                super(root);
                docNoText = root.findViewById(R.id.txt_doc_no);
                issueDateText = root.findViewById(R.id.txt_issue_date);
                downloadButton = root.findViewById(R.id.btn_download);
                downloadButton.setOnClickListener(clickListener);
            }

            public void setData(int pos, NewENotice notice) {
                docNoText.setText(TextUtils.reshapeToPersianDigit(notice.getDocNo()));
                issueDateText.setText(TextUtils.reshapeToPersianDigit(notice.getIssueDate()));

                downloadButton.setTag(R.id.tag_item_pos, pos);
                // The notice is stored on the button, so the shared click listener knows which
                // document to download.
                downloadButton.setTag(R.id.tag_enotice, notice);
                UIUtils.setColorFilter(downloadButton, R.color.primary_dark);
            }
        }
    }

    /**
     * One listener serves every row's download button and reads the notice from the button's tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_download:
                    final NewENotice notice = (NewENotice) v.getTag(R.id.tag_enotice);
                    UICommons.downloadNewDocument(v.getContext(), notice);
                    break;
            }
        }
    };

    private Object eventHandler = new Object() {
        public void onEventMainThread(Service.ENoticeChangeEvent event) {
            // Only REMOVE changes are handled. Other change types are ignored.
            if (event != null && adapter != null) {
                switch (event.getChange()) {

                    case REMOVE:
                        adapter.removeNotice(event.getENotice());
                        break;
                }
            }
        }
    };


}
