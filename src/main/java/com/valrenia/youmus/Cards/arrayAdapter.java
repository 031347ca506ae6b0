package com.valrenia.youmus.Cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chibde.visualizer.BarVisualizer;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.valrenia.youmus.R;

import java.util.List;

/**
 * Adapter of the main deck: binds a card's name, age and picture, and gives the card the
 * visualizer of its view. The drag hints and like/dislike badges start unseen.
 */
public class arrayAdapter extends ArrayAdapter<Cards> {

    public interface OnitemClickListener {
        void onItemClick(ImageView view, View view2, Cards obj);
    }

    public interface OnitemClickListener2 {
        void onItemClick2(BarVisualizer barVisualizer, View view2, Cards obj);
    }

    private final int resource;
    private OnitemClickListener onItemClickListener;
    private OnitemClickListener2 onItemClickListener2;
    private View tappedView;
    private View downOn;

    public arrayAdapter(Context context, int resourceId, List<Cards> items) {
        super(context, resourceId, items);
        this.resource = resourceId;
    }

    public void setOnItemClickListener(OnitemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnitemClickListener2 listener) {
        this.onItemClickListener2 = listener;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final Cards card = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        TextView name = convertView.findViewById(R.id.name);
        TextView age = convertView.findViewById(R.id.age);
        final ImageView image = convertView.findViewById(R.id.image);
        final BarVisualizer visualizer = convertView.findViewById(R.id.visualizer);

        name.setText(card.getName());
        age.setText(card.getAge());
        if (card.getProfileImageUrl().equals("default")) {
            image.setImageResource(R.drawable.avdefault);
        } else {
            Glide.with(getContext()).load(card.getProfileImageUrl()).into(image);
        }
        card.setBarVisualizer(visualizer);

        convertView.findViewById(R.id.listenmusic).setAlpha(0);
        convertView.findViewById(R.id.listenmusic2).setAlpha(0);
        convertView.findViewById(R.id.cardViewplus).setAlpha(0);
        convertView.findViewById(R.id.cardViewminus).setAlpha(0);

        // The picture and the visualizer take no clicks, so a drag that starts on them reaches the
        // card's fling listener, and the fling view reports a tap. The visualizer lies over the
        // picture, which fills the card: the picture hears each touch last and keeps the view that
        // heard it first as the one tapped.
        View.OnTouchListener tapTarget = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (downOn == null) {
                        downOn = v;
                    }
                    if (v == image) {
                        tappedView = downOn;
                        downOn = null;
                    }
                }
                return false;
            }
        };
        image.setOnTouchListener(tapTarget);
        visualizer.setOnTouchListener(tapTarget);
        ((SwipeFlingAdapterView) parent).setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                View cardView = ((SwipeFlingAdapterView) parent).getSelectedView();
                BarVisualizer cardVisualizer = cardView.findViewById(R.id.visualizer);
                if (tappedView == cardVisualizer) {
                    if (onItemClickListener2 != null) {
                        onItemClickListener2.onItemClick2(cardVisualizer, cardView, (Cards) dataObject);
                    }
                } else if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(cardView.findViewById(R.id.image), cardView, (Cards) dataObject);
                }
            }
        });
        return convertView;
    }
}
