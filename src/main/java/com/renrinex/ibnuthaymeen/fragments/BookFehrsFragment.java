/*
 * Lists a book's table-of-contents entries and turns a tap on an entry into navigation. The
 * entries come in through the arguments bundle, and each row is built as a BookFehrsLstItem from
 * the entry's title and page number. A click reports the entry's resource href to the optional
 * FehrsClickListener. When the host activity is a BookPageListener, the click also asks it to go
 * to that page, together with the entry's fragment id.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.customviews.BookFehrsLstItem;
import com.renrinex.ibnuthaymeen.interfaces.BookPageListener;
import com.renrinex.ibnuthaymeen.interfaces.FehrsClickListener;
import com.renrinex.ibnuthaymeen.interfaces.ListAdapterListener;
import com.renrinex.ibnuthaymeen.utilities.CustomListAdapter;
import com.gallelio.model.FolioBook;
import com.gallelio.util.AppUtil;

import java.io.Serializable;
import java.util.List;

public class BookFehrsFragment extends Fragment {
    /**
     * Bundle key for the serialized entry list written by newInstance and read in onCreate.
     */
    public static final String TOCS = "tocs";
    public final static String PAGE_NUMBERS_MAP = "page_numbers_map";

    View rootView;
    Bundle data;
    List<FolioBook.FolioTocReference> tocReferences;
    BookFehrsLstItem fehrsLstItem;
    ListView lst_fehrs;
    CustomListAdapter adapter;

    FehrsClickListener fehrsListener;




    public BookFehrsFragment() {
        // Required empty public constructor
    }


    public static BookFehrsFragment newInstance(List<FolioBook.FolioTocReference> tocs) {
        Bundle args = new Bundle();
        // The list is cast to Serializable, so the caller must pass a list implementation that is
        // serializable, or the cast fails at runtime.
        args.putSerializable(TOCS, (Serializable) tocs);
        BookFehrsFragment fragment = new BookFehrsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getArguments();
        if (data != null) {
            // tocReferences stays null when no arguments were set.
            tocReferences = (List<FolioBook.FolioTocReference>) data.getSerializable(TOCS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.book_fehrs_fragment, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lst_fehrs = (ListView) rootView.findViewById(R.id.fehrs_lst);

        adapter = new CustomListAdapter(getActivity(), tocReferences, new ListAdapterListener() {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A new row view is built on every call, and the recycled view passed in is not
                // reused. The title and page number come from the entry at the same position.
                fehrsLstItem = new BookFehrsLstItem(getActivity(), tocReferences.get(position).getTitle(), tocReferences.get(position).getPageNumber());

                return fehrsLstItem;
            }
        });
        lst_fehrs.setAdapter(adapter);

        lst_fehrs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fehrsListener != null) {
                    // An entry without a resource reports a null href to the listener.
                    fehrsListener.onItemClicked((tocReferences.get(position).getResource()) != null ? tocReferences.get(position).getResource().getHref() : null);
                }
                if (getActivity() instanceof BookPageListener) {

                    // The BookState is built from the entry's href, or from null when the entry
                    // has no resource, and carries the entry's fragment id. goToPage receives the
                    // spine href taken from that state together with the state itself.
                    AppUtil.BookState bookState = new AppUtil.BookState((tocReferences.get(position).getResource()) != null ? tocReferences.get(position).getResource().getHref() : null);
                    bookState.setFragmentID(tocReferences.get(position).getFragmentId());
                    ((BookPageListener) getActivity()).goToPage(bookState.getSpineHref(), bookState);

                }
            }
        });
    }

    public void setFehrsClickListener(FehrsClickListener fehrsListener) {
        this.fehrsListener = fehrsListener;
    }


}
