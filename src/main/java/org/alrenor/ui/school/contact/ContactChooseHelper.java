/*
 * Holds the app-wide contact selection: a registry of CheckableOrg objects keyed by org id, the
 * selected department ids, the current org id and a list of chosen users. Department ids double as
 * org ids, so selecting a department selects everyone in the registered org with that id.
 * collectRecvs gathers recipients from every org, and the close and low-memory callbacks drop all
 * of it.
 */
package org.alrenor.ui.school.contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.model.CheckableOrg;

public class ContactChooseHelper implements OnCloseListener, OnLowMemoryListener {

    private Set<String> selectedDepIds = new HashSet<String>();
    private Map<String, CheckableOrg> orgMap = new HashMap<String, CheckableOrg>();

    private String currentOrgId;

    private List<BaseUser> selectedUsers;

    /**
     * Created eagerly when the class loads; its constructor registers with BxApplication, so the
     * application instance must already exist.
     */
    private static ContactChooseHelper instance = new ContactChooseHelper();

    private ContactChooseHelper() {

        BxApplication.getInstance().addListener(this);
    }

    public String getCurrentOrgId() {
        return this.currentOrgId;
    }

    public void setCurrentOrgId(String currentOrgId) {
        this.currentOrgId = currentOrgId;
    }

    public CheckableOrg getCurrentOrg() {

        return getOrg(currentOrgId);
    }

    public CheckableOrg getOrg(String orgId) {

        return this.orgMap.get(orgId);
    }

    public void registerOrg(CheckableOrg org) {

        // Registering a second org with the same id replaces the first one.
        orgMap.put(org.getOrgId(), org);
    }

    public void selectDep(String depId) {

        // The id is recorded even when no org is registered yet; in that case only selectAll is
        // skipped.
        this.selectedDepIds.add(depId);
        CheckableOrg org = getOrg(depId);
        if (org != null) {

            org.selectAll();
        }
    }

    public void unselectDep(String depId) {

        this.selectedDepIds.remove(depId);
        CheckableOrg org = getOrg(depId);
        if (org != null) {

            org.disSelectAll();
        }
    }

    public List<BaseUser> getSelectedUsers() {
        return this.selectedUsers;
    }

    public void setSelectedUsers(List<BaseUser> tmpBaseUsers) {
        this.selectedUsers = tmpBaseUsers;
    }

    public static ContactChooseHelper getInstance() {
        return instance;
    }

    public void clearAllOrgs() {

        Iterator<Map.Entry<String, CheckableOrg>> orgsIt = this.orgMap.entrySet().iterator();
        while (orgsIt.hasNext()) {
            CheckableOrg org = orgsIt.next().getValue();
            org.clear();
        }
    }

    /**
     * HashMap order is unspecified, so recipients from different orgs come out in no fixed order.
     * Each org is cleared right after its recipients are copied.
     */
    public List<BaseContact> collectRecvs() {

        List<BaseContact> result = new ArrayList<BaseContact>();
        Iterator<Map.Entry<String, CheckableOrg>> orgsIt = this.orgMap.entrySet().iterator();
        while (orgsIt.hasNext()) {
            CheckableOrg org = orgsIt.next().getValue();
            result.addAll(org.getRecvs());
            org.clear();
        }
        return result;
    }

    @Override
    public void onClose() {
        // Clears selectedUsers in place, so any list returned earlier by getSelectedUsers is
        // emptied too. currentOrgId is kept but no longer resolves to an org.
        selectedDepIds.clear();
        if (selectedUsers != null) {
            selectedUsers.clear();
        }
        orgMap.clear();
        System.gc();
    }

    @Override
    public void onLowMemory() {
        // Low memory discards the whole selection, the same as closing.
        onClose();
    }
}
