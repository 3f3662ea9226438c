/*
 * Implements a selectable list of text-and-image entries on top of ItemGroup, in exclusive,
 * multiple, implicit or popup mode, chosen at construction. Entries are ChoiceItem2 children held
 * in the inherited items vector. Selection lives in each entry's selected flag and, for
 * single-choice modes, also in selectedIndex. In popup mode a LabelItem shows the current entry
 * while collapsed, and layout, painting and key handling switch between that one-line view and the
 * full list through openPopup and closePopup. Key presses and commands both funnel into
 * setSelectedIndex, which may then notify a Form owner or dispatch the select command to the
 * owning screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ItemGroup implements CommandListener2 {
	/**
	 * Index of the chosen entry in single-choice modes; in multiple mode getSelectedIndex never
	 * reads it, since each entry carries its own flag.
	 */
	private int selectedIndex;

	private boolean multiple;

	private int type;

	/**
	 * Set only for implicit groups built with the extra flag; the focused entry then counts as
	 * selected, and choosing one dispatches a command.
	 */
	private boolean hasCommand;

	private Command selectCommand;

	/**
	 * Shared by all instances and built once by createIcon, using the colours of whichever group
	 * asks first.
	 */
	private static Image iconImage;

	private boolean popup;

	private int foreground = 0;

	private int background = 16777215;

	/**
	 * Label that is painted and measured in place of the list while collapsed is true.
	 */
	private LabelItem popupList;

	private boolean collapsed;

	/**
	 * Holds top from the moment openPopup ran; closePopup compares it with the current top to
	 * restore scrolling.
	 */
	private int savedScroll;

	private CommandListener2 listener;

	public ChoiceGroup(String string, int n, ItemInfo itemInfo) {
		this(string, n, new String[0], null, itemInfo, false);
	}

	// n: 1 exclusive, 2 multiple, 3 implicit, 4 popup
	public ChoiceGroup(String string, int n, String[] strings, Image[] images, ItemInfo itemInfo, boolean bl) {
		super(string, false, itemInfo, -1, -1);
		// Mode 1 needs no extra setup and modes 2 and 4 set their flags; mode 3 without bl, or any
		// other value, is rejected.
		if (n != 1) {
			if (n == 2) multiple = true;
			else if (n == 4) {
				popup = true;
				collapsed = true;
				this.popupList = new LabelItem(null, null, info);
				this.popupList.setAlignment(8);
				this.popupList.setKind(2);
				this.popupList.parent = this;
			} else if (n == 3 && bl) {
				hasCommand = true;
				focusPending = true;
			} else throw new IllegalArgumentException();
		}
		// When images are given they must pair one-to-one with strings, and this is checked before
		// any entry is added.
		if (images != null && images.length != strings.length) throw new IllegalArgumentException();
		this.type = n;
		for (int i = 0; i < strings.length; ++i) {
			Image image = null;
			if (images != null) image = images[i];
			this.append(strings[i], image, itemInfo);
		}
		// Multiple-selection groups get no default select command; the others choose entries with
		// it, and onCommand handles it because handler is this group.
		if (n != 2) this.addCommand(MenuList2.defaultSelectCommand);
		handler = this;
	}

	public Image createIcon() {
		if (iconImage == null) {
			// Paints the popup marker once into a 9 by 12 image: a fill in the background colour,
			// then strokes in the foreground colour.
			iconImage = Image.createImage(9, 12);
			Graphics graphics = iconImage.getGraphics();
			graphics.setColor(this.background);
			graphics.fillRect(0, 0, 10, 13);
			graphics.setColor(this.foreground);
			graphics.drawLine(0, 0, 9, 0);
			graphics.drawLine(3, 3, 3, 9);
			graphics.drawLine(4, 3, 4, 10);
			graphics.drawLine(5, 3, 5, 9);
			graphics.drawLine(2, 8, 6, 8);
			graphics.drawLine(1, 7, 7, 7);
		}
		return iconImage;
	}

	public String getItemText(int n) {
		ChoiceItem2 choiceElement = (ChoiceItem2) items.elementAt(n);
		return choiceElement.getText();
	}

	public int append(String string, Image image, ItemInfo itemInfo) {
		ChoiceItem2 choiceElement = new ChoiceItem2(string, image, this.type, itemInfo);
		this.add(choiceElement);
		// Only a collapsed popup with no selection shows the appended text and selects index 0.
		if (this.popup && this.collapsed && this.selectedIndex == -1) {
			this.popupList.setText(string);
			this.selectedIndex = 0;
		}
		return this.items.size() - 1;
	}

	public void setItem(int n, String string, Image image) {
		this.setItem(n, string, image, null);
	}

	public void setItem(int n, String string, Image image, ItemInfo itemInfo) {
		ChoiceItem2 choiceElement = (ChoiceItem2) this.items.elementAt(n);
		choiceElement.setText(string);
		if (image != null) choiceElement.setImage(image);
		if (itemInfo != null) choiceElement.applyStyle(itemInfo);
		// A new text or image can change sizes, so a valid layout is dropped and a relayout is
		// requested; an invalid layout will be recomputed anyway.
		if (this.layoutValid) {
			this.layoutValid = false;
			invalidate();
		}
	}

	public int getSelectedIndex() {
		if (this.multiple || this.items.size() == 0) return -1;
		// Implicit groups with a command report the focused entry rather than the stored
		// selection.
		if (this.hasCommand) return this.focusedIndex;
		return this.selectedIndex;
	}

	public int getSelectedFlags(boolean[] bls) {
		// The array may be longer than the entry count, and only the first size slots are written;
		// the return value counts selected entries, e.g. flags true, false, true give 2.
		if (bls.length < this.items.size()) throw new IllegalArgumentException();
		ChoiceItem2[] choiceElements = (ChoiceItem2[]) this.items.toArray(new ChoiceItem2[this.items.size()]);
		int n = 0;
		for (int i = 0; i < choiceElements.length; ++i) if (choiceElements[i].selected) {
			bls[i] = true;
			++n;
		} else bls[i] = false;
		return n;
	}

	public void setSelectedIndex(int n, boolean bl) {
		if (this.multiple) ((ChoiceItem2) this.items.elementAt(n)).setSelected(bl);
		else {
			// Single-choice groups ignore deselection requests, so one entry stays selected.
			if (!bl) return;
			if (this.selectedIndex != -1) ((ChoiceItem2) this.items.elementAt(this.selectedIndex)).setSelected(false);
			ChoiceItem2 choiceElement = (ChoiceItem2) this.items.elementAt(n);
			choiceElement.setSelected(true);
			this.selectedIndex = n;
			// Without a valid layout there are no positions to scroll to, so the index waits in
			// pendingIndex with focusPending set until the next layout.
			if (this.layoutValid) this.scrollToItem(n, choiceElement);
			else {
				this.focusPending = true;
				this.pendingIndex = n;
			}
			if (this.popup) this.popupList.setText(choiceElement.getText());
		}
		if (this.layoutValid) {
			this.layoutValid = false;
			invalidate();
		}
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics graphics) {
		if (this.popup && this.collapsed) this.popupList.paint(x, y, leftBorder, rightBorder, graphics);
		else super.paintItem(x, y, leftBorder, rightBorder, graphics);
	}

	public void layout(int firstLineWidth, int lineWidth) {
		super.layout(firstLineWidth, lineWidth);
		if (this.popup) {
			if (this.popupList.icon == null) this.popupList.setImage(this.createIcon());
			if (this.collapsed) {
				if (this.popupList.getText() == null && this.items.size() > 0) {
					ChoiceItem2 choiceElement = (ChoiceItem2) this.items.elementAt(0);
					this.popupList.setText(choiceElement.getText());
				}
				if (!this.popupList.fixedSize) {
					// This is the width the group adds around its content: both margins, both
					// borders, both paddings and the label padding. The label is measured with
					// these added back, and its preferred size then becomes the group's content
					// size.
					int inset = this.marginLeft + this.marginRight + this.borderWidth + this.paddingLeft + this.paddingRight + this.borderWidth + this.labelPadding;
					this.popupList.measure(firstLineWidth + inset, lineWidth + inset);
				}
				this.contentWidth = this.popupList.prefWidth;
				this.contentHeight = this.popupList.prefHeight;
			}
		}
	}

	public String getTypeName() {
		return "choicegroup";
	}

	/**
	 * collapsed=true is the closed, one-line view; openPopup sets it to false to list all
	 * entries.
	 */
	private void closePopup() {
		this.collapsed = true;
		// A positive delta means the group moved up while the list was open, so the parent group's
		// offset is shifted by the same amount to undo that scroll.
		int scrollDelta = this.savedScroll - this.top;
		if (scrollDelta > 0 && this.parent instanceof ItemGroup) ((ItemGroup) this.parent).topOffset += scrollDelta;
		// Moves the highlight far off-screen so that no row is marked in the collapsed view.
		this.highlightX = -9999;
		if (this.topOffset < 0) {
			// The group's own negative offset shrinks by the height lost when collapsing and is
			// clamped at 0; e.g. offset -50, content 120 and label 30 give 40, which is clamped to
			// 0.
			this.topOffset += this.contentHeight - this.popupList.prefHeight;
			if (this.topOffset > 0) this.topOffset = 0;
		}
		this.repaint();
	}

	/**
	 * Expects selectedIndex to name a valid entry, since it indexes items and itemWidgets
	 * directly.
	 */
	private void openPopup() {
		this.savedScroll = this.top;
		this.collapsed = false;
		this.scrollToItem(this.selectedIndex, (Widget) this.items.elementAt(this.selectedIndex));
		Widget widget = this.itemWidgets[this.selectedIndex];
		if (widget.top != widget.bottom) {
			// Assumes equal row heights: rows 20 high with spacing 2 put index 3 at y = 66.
			this.highlightY = (widget.prefHeight + this.itemSpacing) * this.selectedIndex;
			this.highlightHeight = widget.prefHeight;
			this.highlightX = 0;
			this.highlightWidth = widget.prefWidth;
		} else {
			this.highlightX = 0;
			this.highlightY = 0;
			this.highlightHeight = this.prefHeight + 20;
			this.highlightWidth = this.prefWidth;
		}
	}

	public boolean handleKey(int n, int n2) {
		if (this.items.size() == 0) return false;
		boolean bl = false;
		// A collapsed popup skips the inherited navigation, so focus cannot move inside the hidden
		// list.
		if (!this.popup || !this.collapsed) bl = super.handleKey(n, n2);
		if (!bl) {
			// action 8 is the fire key
			if (n2 == 8) {
				if (this.multiple) ((ChoiceItem2) this.focusedItem).toggle();
				else if (this.popup) {
					if (this.collapsed) this.openPopup();
					else {
						this.setSelectedIndex(this.focusedIndex, true);
						this.closePopup();
					}
					this.repaint();
				} else {
					this.setSelectedIndex(this.focusedIndex, true);
					if (this.hasCommand) {
						BaseScreen itemContainer = this.getOwner();
						if (itemContainer != null) {
							Command command = this.selectCommand;
							if (command == null) command = MenuList2.defaultSelectCommand;
							itemContainer.dispatchCommand(command);
						}
					}
				}
				// Change events go only to Form owners and never for implicit groups. For popups
				// they fire only once the list has closed again, so merely opening it reports
				// nothing.
				if (this.type != 3 && (!this.popup || this.collapsed)) if (this.getOwner() instanceof Form) this.notifyChanged();
				return true;
			}
			// keys '1' to '9' select an entry directly
			if (n >= 49 && n <= 57) {
				// Key '1' maps to index 0 and '9' to index 8; a digit beyond the entry count falls
				// through unhandled.
				int n3 = n - 49;
				if (n3 < this.items.size() && (!this.popup || !this.collapsed)) {
					this.setSelectedIndex(n3, true);
					if (this.popup) this.closePopup();
					if (this.type != 3) if (this.getOwner() instanceof Form) this.notifyChanged();
					if (this.hasCommand) {
						BaseScreen itemContainer = this.getOwner();
						if (itemContainer != null) {
							Command command = this.selectCommand;
							if (command == null) command = MenuList2.defaultSelectCommand;
							itemContainer.dispatchCommand(command);
						}
					}
					return true;
				}
			} else if (this.popup && !this.collapsed) {
				this.closePopup();
				return true;
			}
		}
		return bl;
	}

	/**
	 * An open popup collapses without committing the focused entry, and the group then detaches
	 * itself as the owner's active widget.
	 */
	public void loseFocus(ItemInfo itemInfo) {
		if (this.popup) {
			if (this.collapsed) this.popupList.applyStyle(itemInfo);
			else {
				this.collapsed = true;
				this.repaint();
			}
			super.applyStyle(itemInfo);
			BaseScreen itemContainer = this.getOwner();
			if (itemContainer != null) itemContainer.removeWidget(this);
		} else super.loseFocus(itemInfo);
	}

	public ItemInfo gainFocus(ItemInfo itemInfo) {
		if (this.popup && this.collapsed) {
			// The style in effect before restyling is returned so the caller can restore it when
			// focus is lost.
			ItemInfo itemInfo2 = this.info;
			this.popupList.applyStyle(itemInfo);
			super.applyStyle(itemInfo);
			BaseScreen itemContainer = this.getOwner();
			if (itemContainer != null) itemContainer.setWidget(this);
			return itemInfo2;
		}
		return super.gainFocus(itemInfo);
	}

	public void applyStyle(ItemInfo itemInfo, boolean bl) {
		super.applyStyle(itemInfo, bl);
		if (this.popup && this.popupList.icon == null) {
		}
	}

	public void onCommand(Command command, Widget widget) {
		// Other commands go to the listener if one is set; the select commands commit the focused
		// entry and toggle an open or collapsed popup.
		if (command != MenuList2.defaultSelectCommand && command != this.selectCommand) {
			if (this.listener != null) this.listener.onCommand(command, widget);
		} else if (this.focusedIndex != -1) {
			this.setSelectedIndex(this.focusedIndex, true);
			if (this.popup) {
				if (this.collapsed) this.openPopup();
				else this.closePopup();
				this.invalidate();
			}
		} else if (this.popup && this.collapsed) this.openPopup();
	}
}
