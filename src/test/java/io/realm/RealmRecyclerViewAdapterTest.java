package io.realm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealmRecyclerViewAdapterTest {

    private static LookupItemContract item(String guid, String group, String name) {
        LookupItemContract item = new LookupItemContract();
        item.realmSet$LookupItemGuid(guid);
        item.realmSet$GroupName(group);
        item.realmSet$Name(name);
        return item;
    }

    @Test
    public void liveResultsAndAttachedAdapterSeeLaterInserts() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(db -> db.deleteAll());
        RealmResults<LookupItemContract> tickets = realm.where(LookupItemContract.class).equalTo("GroupName", "Tickets").sort("Name").findAll();

        int[] changes = {0};
        RealmRecyclerViewAdapter<LookupItemContract, RecyclerView.ViewHolder> adapter = new RealmRecyclerViewAdapter<LookupItemContract, RecyclerView.ViewHolder>(tickets, true) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        assertEquals(0, adapter.getItemCount());

        realm.executeTransaction(db -> {
            db.copyToRealm(item("b", "Tickets", "Second"));
            db.copyToRealm(item("a", "Tickets", "First"));
            db.copyToRealm(item("c", "Other", "Other"));
        });

        assertEquals(2, tickets.size());
        assertEquals("First", adapter.getItem(0).realmGet$Name());
        assertEquals(1, changes[0]);

        // Replacing by primary key and deleting are seen too; a cancelled write is rolled back.
        realm.executeTransaction(db -> db.copyToRealmOrUpdate(item("b", "Tickets", "Again")));
        assertEquals("Again", adapter.getItem(0).realmGet$Name());
        realm.beginTransaction();
        tickets.deleteAllFromRealm();
        realm.cancelTransaction();
        assertEquals(2, adapter.getItemCount());

        list.setAdapter(null);
        realm.executeTransaction(db -> db.where(LookupItemContract.class).equalTo("LookupItemGuid", "a").findFirst().deleteFromRealm());
        assertEquals(1, adapter.getItemCount());
        assertEquals(2, changes[0]);
        realm.close();
    }
}
