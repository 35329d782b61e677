/*
 * Holds a named, typed group of Field entries with a database id and a sort position. compareTo
 * orders groups by index alone, so two groups with the same index compare as equal.
 */
package com.norrozo.data;

import java.util.ArrayList;

public class Group implements Comparable<Group>{
private long id;
private int index;
private String name="";
private String type="";
/**
 * getFields returns this same list, so the readers add loaded fields to it directly.
 */
protected ArrayList<Field> fieldList;

public Group(){

fieldList=new ArrayList<Field>();
}

public long getId() {
return id;
}

public void setId(long id) {
this.id = id;
}

public int getIndex() {
return index;
}

public void setIndex(int index) {
this.index = index;
}

public ArrayList<Field> getFields(){
return this.fieldList;
}

public String getGroupName(){
return name;
}

public void setGroupName(String groupName){
// A null name is ignored, so name and type stay non-null; both start as empty strings.
if(groupName!=null){
this.name=groupName;
}
}

public String getGroupType(){
return type;
}

public void setGroupType(String grouptype){
if(grouptype!=null){
this.type=grouptype;
}
}

@Override
public int compareTo(Group another) {
int result=0;
if(this.index>another.getIndex())
{
result=1;
}
else if(this.index<another.getIndex())
{
result=-1;
}
return result;
}

}
