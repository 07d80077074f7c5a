package cis.common.digsig.signer.ui;

import cis.common.digsig.support.CertificateListItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The list model of the certificates of the Windows certificate store, shown in the selector's
 * JList.
 */
public class CertificateListModel extends AbstractListModel<CertificateListItem> {

    private List<CertificateListItem> items = new ArrayList<>();

    public void setItems(List<CertificateListItem> items) {
        // A copy, so later changes to the caller's list do not alter the model without an event.
        this.items = new ArrayList<>(items);
        // Three items fire the range 0 to 2; an empty list still fires 0 to 0.
        fireContentsChanged(this, 0, Math.max(0, this.items.size() - 1));
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public CertificateListItem getElementAt(int index) {
        return items.get(index);
    }
}
