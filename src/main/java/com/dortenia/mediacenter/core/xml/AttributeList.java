/*
 * An ordered list of Attribute objects with no behaviour of its own.
 */
package com.dortenia.mediacenter.core.xml;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
}
