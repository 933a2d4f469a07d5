/*
 * Shows the current user's activity history as a list. onCreateView fetches AccountLog entries for
 * PublicParams.CurrentAccount through LogServices, turns each into a LogItem that holds a readable
 * message and its post, and hands the list to ActivityAdapter. When a started activity returns
 * result code 1001, the host activity is restarted with its original intent.
 */
package com.solnoza.dagelan.ProfileActivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnoza.adapter.ActivityAdapter;
import com.solnoza.dagelan.R;
import com.solnoza.entity.AccountLog;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.LogItem;
import com.solnoza.services.LogServices;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivityFragment extends Fragment {
    private ActivityAdapter adapter;

    public ProfileActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_activity_fragment, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.profile_activity_list);
        // A null result is treated as no history, which gives an empty list.
        List<AccountLog> accountLogs = LogServices.getActivityUser(PublicParams.CurrentAccount, getActivity());
        List<LogItem> activity = new ArrayList<LogItem>();
        if (accountLogs!=null) {
            for (int i = 0; i < accountLogs.size(); i++) {
                AccountLog entry = accountLogs.get(i);
                String message = "";
                // Activity names are compared without case. For example, "like" on a post titled
                // Hello gives: You liked "Hello". Any unrecognised activity falls back to "Your
                // post".
                if(entry.getActivity().equalsIgnoreCase("like")){
                    message += "You liked ";
                }else if(entry.getActivity().equalsIgnoreCase("unlike")){
                    message += "You unliked ";
                }else if(entry.getActivity().equalsIgnoreCase("comment")){
                    message += "You commented on ";
                }else{
                    message += "Your post ";
                }
                message = message+"\""+entry.getPost().getTitle()+"\"";

                // Only "post" entries get the published suffix, so another unrecognised activity
                // reads just: Your post "Hello".
                if(entry.getActivity().equalsIgnoreCase("post")){
                    message = message+" has been published";
                }

                LogItem tmpItem = new LogItem();
                tmpItem.setMessage(message);
                tmpItem.setDataPost(entry.getPost());

                activity.add(tmpItem);
            }
        }

        // The cast is valid because the list was created as an ArrayList.
        adapter = new ActivityAdapter(getActivity(), R.layout.profile_activity_item, (ArrayList<LogItem>) activity);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Restarts the host activity with its original intent so the screen reloads its data.
        if(resultCode==1001){
            getActivity().finish();
            startActivity(getActivity().getIntent());
        }
    }
}
