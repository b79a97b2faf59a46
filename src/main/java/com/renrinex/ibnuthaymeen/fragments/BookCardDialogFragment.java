/*
 * Shows a two-sided card for one BookCard: a front detail view and a back list of the card's
 * books, swapped inside the child container with flip animations. The BookCard arrives through the
 * arguments bundle. Both child fragments are built from it once the activity exists, and the front
 * one is shown first. Each child gets this fragment as its flip listener, so a flip request from
 * either side comes back here and replaces the container's content. Tapping the root view asks the
 * host FragmentContainer activity to go back.
 */
package com.renrinex.ibnuthaymeen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.BookCard;
import com.renrinex.ibnuthaymeen.interfaces.FlipFragmentListener;
import com.renrinex.ibnuthaymeen.interfaces.FragmentContainer;

public class BookCardDialogFragment extends Fragment implements FlipFragmentListener {

    /**
     * Bundle key under which newInstance stores the BookCard and onCreate reads it back.
     */
    private static final String BOOK_CARD = "book_card";

    private BookCard bookCard;
    private View rootView;
    /**
     * Both sides are created once in onActivityCreated and reused on every flip, so the same two
     * instances take turns in the container.
     */
    private BookCardFragment frontFragment;
    private CardBooksFragment backFragment;

    public BookCardDialogFragment() {
    }

    public static BookCardDialogFragment newInstance(BookCard bookCard) {
        BookCardDialogFragment fragment = new BookCardDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BOOK_CARD, bookCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // bookCard stays null when no arguments were set, and it is then passed as null to
            // both child factories.
            bookCard = (BookCard) getArguments().getSerializable(BOOK_CARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_card_dialog, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement FragmentContainer, because the cast here is unchecked.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentContainer) getActivity()).goBack();
            }
        });

        frontFragment = BookCardFragment.newInstance(bookCard);
        frontFragment.setFlipListener(this);

        backFragment = CardBooksFragment.newInstance(bookCard);
        backFragment.setFlipListener(this);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Only the front side goes into the container at start; the back side is attached only by
        // a flip call.
        fragmentTransaction.replace(R.id.container, frontFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void flip(FlipDirection flipDirection) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        Fragment fragmentToAdd;
        // Any direction other than FRONT shows the back side. The four animation ids are enter,
        // exit, pop enter and pop exit, and the back case uses the mirrored set so the card turns
        // the other way.
        if (flipDirection == FlipDirection.FRONT) {
            fragmentToAdd = frontFragment;
            fragmentTransaction.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out, R.anim.flip_left_in, R.anim.flip_left_out);

        } else {
            fragmentToAdd = backFragment;
            fragmentTransaction.setCustomAnimations(R.anim.flip_left_in, R.anim.flip_left_out, R.anim.flip_right_in, R.anim.flip_right_out);
        }

        // The transaction is not added to the back stack, so a flip is not undone by popping; only
        // another flip call swaps the sides again.
        fragmentTransaction.replace(R.id.container, fragmentToAdd);
        fragmentTransaction.commit();

    }
}
