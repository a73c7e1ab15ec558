/*
 * A configuration node for one datapoint that stores its communication flags as separate boolean
 * values and keeps a list of the group address nodes it is linked to. The link is two-sided:
 * detachChildren and removeFrom also drop this datapoint from each AddressNode, while addChild and
 * removeChild change only the local list. getChildren and getEntries return that same live list.
 */
package app.project;

import com.jalrerio.knxview.config.model.params.Linkable;
import com.jalrerio.knxview.config.model.params.EntryHolder;

import app.model.NodeTemplate;
import app.i18n.Messages;

import java.util.ArrayList;
import java.util.List;

/** Datapoint node
 *
 */
public class DatapointNode extends ConfigNode implements Linkable, EntryHolder, Comparable {
  public DatapointNode(NodeTemplate template) {
    super(template);
    // Template flags are applied after the superclass constructor; a null flag string leaves the
    // flag values untouched.
    setFlagString(template.getFlags());
  }

  public final String getFlagString() {
    StringBuffer flagString = new StringBuffer();

    for (FlagType flagType : FlagType.all()) {
      // Symbols are appended in FlagType.all() order, and each flag value must be a non-null
      // Boolean.
      if ((Boolean) getValue(flagType.key)) {
        flagString.append(flagType.symbol);
      }
    }

    return flagString.toString();
  }

  public final void setFlagString(String newFlagString) {
    if (newFlagString == null) {
      return;
    }

    for (FlagType flagType : FlagType.all()) {
      // A flag is on when its symbol occurs anywhere in the string, so order and repeats don't
      // matter and unknown characters are ignored.
      boolean enabled = (newFlagString.indexOf(flagType.symbol) >= 0);
      setValue(flagType.key, enabled);
    }
  }

  public final DataSize getSize() {
    return (DataSize) getValue("size");
  }

  public final List getChildren() {
    return children;
  }

  public final void moveToFront(int index) {
    AddressNode reference = (AddressNode) children.get(index);
    children.remove(index);
    children.add(0, reference);
  }

  public final void addChild(AddressNode reference) {
    children.add(reference);
  }

  public final void removeChild(AddressNode reference) {
    children.remove(reference);
  }

  public final boolean hasChild(AddressNode reference) {
    return children.contains(reference);
  }

  // Erase datapoint children [address references to groups]
  @Override
  public final void detachChildren() {
    for (AddressNode reference : (List<AddressNode>) children)
      reference.removeDatapoint(this);

    children.clear();
  }

  public final String getDisplayName() {
    return Messages.get(getTypeId());
  }

  public final String describeParent() {
    return getParent().toString();
  }

  public final ConfigNode getParentNode() {
    return getParent();
  }

  public final List getEntries() {
    return children;
  }

  public final void removeFrom(Linkable child) {
    AddressNode reference = (AddressNode) child;
    removeChild(reference);
    reference.removeDatapoint(this);
    refreshDisplay();
  }

  public final Class getChildClass() {
    return AddressNode.class;
  }

  // Implement Comparable

  public int compareTo(Object obj) {
    DatapointNode other = (DatapointNode) obj;

    // Sorts datapoints by ascending getOrder value.
    return getOrder() - other.getOrder();
  }

  private List children = new ArrayList(1);
}
