/*
 * Shows the front side of a book card: cover image, title, dates, counts, ISBN, deposit number and
 * summary, plus a purchase button and, for cards with several books, a button that asks the flip
 * listener to show the back side. onCreate reads the card from the arguments and the current user
 * from the host PurchaseContainer activity. init fills the views once the activity exists and
 * loads the books that share the card id. onStart and onStop register and unregister the purchase
 * and download listeners around the started period. Each status change goes through
 * updatePurchaseOrDownloadStatus, which hands the book list, button, user and card to
 * PurchaseUtility to set the button's state.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.FlipFragmentListener;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.renrinex.ibnuthaymeen.utilities.DownloadListener;
import com.renrinex.ibnuthaymeen.utilities.PurchaseListener;
import com.renrinex.ibnuthaymeen.utilities.PurchaseUtility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BookCardFragment extends Fragment {

    private static final String BOOK_CARD = "book_card";
    ImageView bookThumb;
    TextView bookTitle;
    TextView printDate;
    TextView bookCount;
    TextView editionNumber;
    TextView pageCount;
    TextView isbn;
    TextView depositNo;
    TextView aboutBook;
    Button purchaseButton;
    Button showBooksButton;
    private BookCard bookCard;
    private View rootView;
    private PurchaseListener purchaseListener;
    private DownloadListener downloadListener;
    private FlipFragmentListener flipListener;

    /**
     * Books whose card id matches this card, loaded in init. The listeners registered in onStart
     * read this list, which relies on onActivityCreated running before onStart.
     */
    List<Book> cardBooks;

    User user;

    public BookCardFragment() { }

    public static BookCardFragment newInstance(BookCard bookCard) {
        Bundle args = new Bundle();
        args.putSerializable(BOOK_CARD, bookCard);
        BookCardFragment fragment = new BookCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is not null-checked here, so the fragment has to be created through
        // newInstance.
        bookCard = (BookCard) getArguments().getSerializable(BOOK_CARD);
        // The host activity must implement PurchaseContainer, because the cast is unchecked.
        user = ((PurchaseContainer) getActivity()).getUser_2();
        purchaseListener = new PurchaseListener();
        downloadListener = new DownloadListener(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.book_card_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();

        purchaseListener.register(new PurchaseListener.PurchaseListenerCallback() {
            @Override
            public void onPurchase(NotifyPurchaseInfo notifyPurchaseInfo) {
                // A result above -1 is taken as a match with one of this card's books. Purchases
                // of other books leave the button unchanged.
                if(PurchaseListener.filterWithBooks(notifyPurchaseInfo, cardBooks) > -1)
                    updatePurchaseOrDownloadStatus();
            }

            @Override
            public void onPurchaseButtonEnable() {
                // Clickability is restored here, when the purchase listener signals that the
                // button may be used again.
                purchaseButton.setClickable(true);
            }
        });

        downloadListener.register(cardBooks, new DownloadListener.DownloadListenerCallback() {

            @Override
            public void onSuccess(String bookId, boolean success, String errorMessage) {
                // The status is refreshed after both success and failure. A failure also shows a
                // dialog with the reported error message.
                updatePurchaseOrDownloadStatus();

                if(!success)
                    DownloadListener.showDownloadErrorDialog(getActivity(), errorMessage);
            }

            @Override
            public void onProgress(String bookId, long downloadedSize, long totalSize, int percentage) {
                // The progress text is shown only when the card has exactly one book. Clearing the
                // click listener stops taps while the download runs. For example, a percentage of
                // 42 gives the downloading text followed by " 42 % ".
                if(cardBooks.size() == 1) {
                    purchaseButton.setOnClickListener(null);
                    purchaseButton.setText(getString(R.string.downloading_book) + " " + percentage + " % ");
                    // When the downloaded size reaches the total size, a refresh 250 ms later puts
                    // back the normal label and click handling.
                    if (downloadedSize == totalSize) {
                        purchaseButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updatePurchaseOrDownloadStatus();
                            }
                        }, 250);
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here matches the registration in onStart, so no purchase or download
        // callback reaches the views while the fragment is stopped.
        purchaseListener.unRegister();
        downloadListener.unRegister();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void init() {

        bookThumb = (ImageView) rootView.findViewById(R.id.card_book_thumb);
        ImageLoader.getInstance().displayImage("assets://books_thumb/b_" + bookCard.getImageId() + ".png", bookThumb);
        bookTitle = (TextView) rootView.findViewById(R.id.book_title);
        bookTitle.setText(bookCard.getBookTitle());
        printDate = (TextView) rootView.findViewById(R.id.print_date);
        printDate.setText(bookCard.getDatePublished());
        bookCount = (TextView) rootView.findViewById(R.id.book_count);
        bookCount.setText(bookCard.getVolumeCount());
        editionNumber = (TextView) rootView.findViewById(R.id.print_num);
        editionNumber.setText(bookCard.getEditionNumber());
        pageCount = (TextView) rootView.findViewById(R.id.page_count);
        pageCount.setText(bookCard.getPageCount());
        isbn = (TextView) rootView.findViewById(R.id.radmak);
        // When the ISBN is null, the view keeps its layout text. Otherwise all spaces are removed,
        // so "978 1 23" is shown as "978123".
        if(bookCard.getIsbn() != null)
            isbn.setText(bookCard.getIsbn().replaceAll(" ",""));
        depositNo = (TextView) rootView.findViewById(R.id.deposit_num);
        depositNo.setText(bookCard.getDepositNo());
        aboutBook = (TextView) rootView.findViewById(R.id.about_book);
        aboutBook.setText(bookCard.getBrief());

        cardBooks = Book.getBooksWithCardId(getContext(), bookCard.getCardId());
        purchaseButton = (Button) rootView.findViewById(R.id.purchase_card);
        updatePurchaseOrDownloadStatus();

        showBooksButton = (Button) rootView.findViewById(R.id.show_books);
        ((View) showBooksButton.getParent()).setVisibility(cardBooks.size() > 1 ? View.VISIBLE : View.GONE);
        showBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flipListener is null unless setFlipListener was called, and in that case the tap
                // does nothing.
                if(flipListener != null) {
                    flipListener.flip(FlipFragmentListener.FlipDirection.BACK);
                }
            }
        });
    }

    private void updatePurchaseOrDownloadStatus() {
        PurchaseUtility.updatePurchaseOrDownloadStatus(getActivity(), cardBooks, purchaseButton, user, bookCard);
    }

    public void setFlipListener(FlipFragmentListener flipListener) {
        this.flipListener = flipListener;
    }
}
