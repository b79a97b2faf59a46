/*
 * Shows the books that belong to one book card in a list, with a purchase button and a button that
 * flips back to the card's front. newInstance puts the card into the arguments. onCreate reads it
 * back and takes the user from the host, which must implement PurchaseContainer. onActivityCreated
 * wires the buttons and the RecyclerView, then loadList fetches the books once on a background
 * task and showList binds them. onStart and onStop register and unregister a purchase listener
 * that refreshes the purchase and download state whenever a purchase touches one of this card's
 * books.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.FlipFragmentListener;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.renrinex.ibnuthaymeen.utilities.CardBooksAdapter;
import com.renrinex.ibnuthaymeen.utilities.PurchaseListener;
import com.renrinex.ibnuthaymeen.utilities.PurchaseUtility;

import java.util.List;

public class CardBooksFragment extends Fragment{


    /**
     * Arguments key under which newInstance stores the card and onCreate reads it back.
     */
    private static final String BOOK_CARD = "book_card";

    Activity mActivity;
    private BookCard card;

    private FlipFragmentListener flipListener;

    /**
     * Null means not loaded yet; loadList checks it so a recreated view reuses the books instead
     * of querying again.
     */
    List<Book> cardBooks = null;

    private Button purchaseButton;



    private View rootView;
    private User user;

    private Button showCardButton;
    private PurchaseListener purchaseListener;
    private CardBooksAdapter cardBooksAdapter;
    RecyclerView recyclerView;

    public CardBooksFragment(){

    }

    /**
     * Use this instead of the constructor so the card survives fragment recreation; the card must
     * be Serializable to go into the Bundle.
     */
    public static CardBooksFragment newInstance(BookCard card){
        CardBooksFragment cardBooksFragment = new CardBooksFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(BOOK_CARD , card);
        cardBooksFragment.setArguments(arguments);

        return cardBooksFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if(getArguments() != null){
            card = (BookCard) getArguments().getSerializable(BOOK_CARD);
            // The cast throws ClassCastException unless the hosting activity implements
            // PurchaseContainer.
            user = ((PurchaseContainer) mActivity).getUser_2();
            // The purchase listener is only created when arguments exist, and onStart relies on
            // it, so this fragment must be built through newInstance.
            purchaseListener = new PurchaseListener();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_card_books, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        purchaseButton  = rootView.findViewById(R.id.purchase_card);
        showCardButton = rootView.findViewById(R.id.show_book_card);

        showCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping is optional: with no listener set, the click does nothing.
                if(flipListener != null){
                    flipListener.flip(FlipFragmentListener.FlipDirection.FRONT);
                }
            }
        });
        recyclerView = (RecyclerView)rootView.findViewById(R.id.card_books_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // This must come after recyclerView is found and given a layout manager, because showList
        // sets the adapter on it.
        loadList();
    }

    private void loadList(){
        if(cardBooks == null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Runs off the main thread; the result is written to the field, and
                    // onPostExecute reads it on the main thread.
                    cardBooks = Book.getBooksWithCardId(mActivity, card.getCardId());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    showList();
                }
            }.execute();
        }else{
            showList();
        }
    }

    private void showList() {
        // Stays null if the query returned null, in which case no adapter is set and the purchase
        // state is not refreshed.
        if(cardBooks != null){
            cardBooksAdapter = new CardBooksAdapter(mActivity, cardBooks, R.layout.card_book_item, user);
            recyclerView.setAdapter(cardBooksAdapter);
            cardBooksAdapter.setOnItemClickListenr(new OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    // Only books already downloaded open on tap; taps on other rows are ignored
                    // here.
                    if(cardBooks.get(index).isDownloaded(mActivity)){
                        cardBooks.get(index).readBook(mActivity);
                    }
                }
            });
            updatePurchaseOrDownloadStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        purchaseListener.register(new PurchaseListener.PurchaseListenerCallback() {
            @Override
            public void onPurchase(NotifyPurchaseInfo purchaseInfo) {
                // A result of -1 means the purchase concerns none of this card's books, so nothing
                // is redrawn.
                int index = PurchaseListener.filterWithBooks(purchaseInfo, cardBooks);
                if(index>-1){
                    updatePurchaseOrDownloadStatus();
                }
            }

            @Override
            public void onPurchaseButtonEnable() {
                // Makes the purchase button clickable again once the listener reports that
                // purchasing may resume.
                purchaseButton.setClickable(true);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the register in onStart, so purchase callbacks stop reaching views while the
        // fragment is not visible.
        purchaseListener.unRegister();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updatePurchaseOrDownloadStatus(){
        // The shared utility sets the button and the per-book state from the user and the card.
        PurchaseUtility.updatePurchaseOrDownloadStatus(mActivity, cardBooks, purchaseButton, user, card);
    }

    public void setFlipListener(FlipFragmentListener flipListener) {
        this.flipListener = flipListener;
    }
}
