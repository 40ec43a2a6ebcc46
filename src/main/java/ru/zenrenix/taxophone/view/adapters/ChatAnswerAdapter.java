/*
 * Shows chat answer strings as a list of buttons, one per string, each inflated from
 * list_item_chat_answer and handed with its position to BaseAdapter's click handling.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;

import java.util.List;

import ru.zenrenix.taxophone.R;

public class ChatAnswerAdapter extends BaseAdapter<ChatAnswerAdapter.AnswerViewHolder> {

    private List<String> answers;

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_chat_answer, parent, false);

        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        String answer = answers.get(position);
        holder.bind(answer, position);
    }

    public void setAnswers(List<String> answers) {
        // Only stores the list by reference; no notify is sent here, so visible rows change only
        // when the adapter is next notified or first attached.
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            // The layout's root view must itself be a Button, or this cast throws
            // ClassCastException.
            this.button = (Button) itemView;
        }

        public void bind(String text, int position) {
            button.setText(text);
            attachClickListener(button, position);
        }
    }

}
