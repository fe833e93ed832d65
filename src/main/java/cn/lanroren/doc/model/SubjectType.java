/*
 * A serializable named category that holds a list of Subject items, with a method to add an item
 * and one to look up an item by name.
 */
package cn.lanroren.doc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubjectType implements Serializable{
    private static final long serialVersionUID = -23704311977827632L;
    private String name;//科目种类名字
    /**
     * Starts as an empty list, but setItems can replace it with null; addDataItem then drops new
     * items without error, and getDataItem returns null.
     */
    private List<Subject> items = new ArrayList<>();//科目种类下属科目项集合

    public void addDataItem(Subject subject){
        if(null != items){
            items.add(subject);
        }
    }

    /**
     * Returns the first item whose name matches, or null when none does. An item with a null name
     * throws.
     */
    public Subject getDataItem(String name){
        Subject subject = null;
        if((null != items)&&(items.size()>0)){
            for(int i=0;i<items.size();i++){
                subject = items.get(i);
                // Calls equals on the stored item's name, so a null argument simply fails to
                // match.
                if(subject.getName().equals(name)){
                    return subject;
                }
            }
        }
        return null;
    }

    public List<Subject> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public void setItems(List<Subject> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }
}
