/*
 * ArrayAdapter that renders board posts in two row layouts, one for OP posts and one for ordinary
 * posts, filling each row with PonyachReaderUtils.fillPost and giving it a long-click quick reply.
 * The reply targets the thread found by walking back to the nearest OP post in the list.
 * freezePosts marks post ids whose text should be shown expanded the next time their rows are
 * drawn. getView consumes those marks and shrinks the text of every other row.
 */
package org.oblavo.ponyach;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Vector;

import org.oblavo.ponyach.PonyachReaderUtils.PostStorage;
import org.oblavo.ponyach.view.BoardPost;
import org.oblavo.ponyach.view.BoardPostText;

/**
 * Адаптер борды
 *
 */
public class PonyAdapter extends ArrayAdapter<PostStorage> {
    static public final int TYPE_POST = 0;
    static public final int TYPE_OPPOST = 1;
    /**
     * Must match the number of values getItemViewType can return, so that recycled rows are reused
     * only for the same layout.
     */
    static public final int TYPES_COUNT = 2;
    protected final String LOG_TAG = "PonyAdapter";

    protected List<PostStorage> storage;
    protected String board, fragment_tag;
    protected int priority; // Приоритет запросов

    public PonyAdapter(Context context, int resource, List<PostStorage> objects, String board, int priority, String fragment_tag) {
        super(context, resource, objects);
        storage = objects;
        this.board = board;
        this.priority = priority;
        this.fragment_tag = fragment_tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout post_parent = (LinearLayout)convertView;
        PonyachReaderActivity parent_act = (PonyachReaderActivity)getContext();
        PostStorage post_info = getItem(position);

        if (post_parent == null) {
            // Link handling is set only when a row is inflated; recycled rows keep it.
            if (getItemViewType(position) == TYPE_POST)
                post_parent = (LinearLayout) parent_act.getLayoutInflater().inflate(R.layout.post_st, parent, false);
            else
                post_parent = (LinearLayout) parent_act.getLayoutInflater().inflate(R.layout.oppost_st, parent, false);
            // Ссылки.
            PonyachReaderUtils.setLinkMethod((BoardPostText)post_parent.findViewById(R.id.postText));
        }

        // Установка кликов
        BoardPost post = (BoardPost)post_parent.findViewById(R.id.postPost);
        // The listener is rebuilt on each bind because it captures the row position, which changes
        // when a view is recycled.
        post.setOnLongClickListener(null);
        post.setOnLongClickListener(getOnLongClickListener(position));

        PonyachReaderUtils.fillPost(post, post_info, parent_act, priority);

        BoardPostText text = ((BoardPostText)post.findViewById(R.id.postText));

        if (freeze)
        {
            if (freezed_posts.contains(post_info.id))
            {
                text.expand();
                // The cast to Integer makes Vector remove the id by value, not by index.
                freezed_posts.remove((Integer)post_info.id);
                // Freezing stays on only while ids remain and no more than 500 ms have passed
                // since freezePosts. Example: ids {5, 7} frozen at t=0; drawing post 5 at t=100
                // leaves {7} and keeps freezing, and drawing post 7 at t=600 empties the set and
                // ends it. If the time runs out first, the next frozen post drawn clears the rest.
                if (!(freezed_posts.size() > 0 && freezing_timeout + 500 >= System.currentTimeMillis()))
                {
                    freeze = false;
                    freezed_posts.removeAllElements();
                }
            }
            else
                text.shrink();
        }
        else
            text.shrink();

        return post_parent;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).is_op ? TYPE_OPPOST : TYPE_POST;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    public String getTag() {
        return "PonyAdapter";
    }

    /**
     * Найти тред, к которому относится пост.
     *
     * @param post Позиция поста в списке, чей тред мы ищем.
     *
     * @return Номер треда, или -1, если ничего не нашли.
     */
    public int getThreadByPost(int post) {
        // Walks back from the given position to the nearest OP row; with OP id 100 at position 0
        // and replies at 1 and 2, position 2 gives 100. An input of -1 is returned unchanged, and
        // -1 also comes back when no OP precedes the position.
        if (post != -1)
        {
            for (int i = post; i >= 0; i--)
            {
                PostStorage store = getItem(i);
                if (store.is_op)
                {
                    return store.id;
                }
            }
            return -1;
        }
        else {
            return post;
        }
    }

    protected View.OnLongClickListener getOnLongClickListener(final int pos) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PonyachReaderActivity act = (PonyachReaderActivity)getContext();
                if (!(v instanceof BoardPost))
                {
                    Log.w(act.getTag(), getTag() + " : Fast answear must be called from post");
                    return false;
                }
                BoardPost post = (BoardPost)v;
                int post_num = post.getNum();
                int thread_num = getThreadByPost(pos);
                if (thread_num == -1)
                {
                    Log.w(act.getTag(), getTag() + " : Cannot find thread to post on for post = " + post_num);
                    return false;
                }
                // The reply text is prefilled with a quote of the post number, such as ">>123" and
                // a newline, and the reply goes to the thread found above on this adapter's board.
                PostFragment pf_fr = new PostFragment(); // TODO : Из борды можно постить только в борду!!!!
                pf_fr.show(act.getSupportFragmentManager(), act.getString(R.string.post_dialog_fast_answear) + post.getNum(),
                        ">>" + post.getNum() + "\n", act.getRecaptchaServerId(), thread_num, board, fragment_tag);
                return true;
            }
        };
    }

    private boolean freeze = false;
    private long freezing_timeout;
    private Vector<Integer> freezed_posts = new Vector<Integer>();

    public void freezePosts(Vector<Integer> posts)
    {
        freezed_posts.addAll(posts);
        freezing_timeout = System.currentTimeMillis();
        freeze = true;
    }

    public List<PostStorage> getArray()
    {
        return storage;
    }
}
