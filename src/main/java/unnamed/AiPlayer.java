/*
 * Plans a turn for a computer-controlled hand by trying moves on the shared
 * CardGameEngine.instance and undoing each one, which builds a tree of at most 256 move nodes.
 * expand applies each candidate play, colour choice, draw or pass, recurses while applyMove
 * returns 2, and marks the nodes where a move sequence can end; expandCount tracks how many nodes
 * are marked. selectBest then runs a fixed chain of filters that unmark nodes, and it stops after
 * any filter that leaves exactly one mark. applyPath turns the path from the chosen node up to the
 * root into the moves list, which callers read through moveCount and moveAt. When the hand holds
 * 14 or more cards, the tree fills, or the filters leave no move, playOut builds the list from
 * chooseAction instead. reset creates moves, so it must run before search, as restart does.
 */
package unnamed;

import java.util.Vector;

// artificial player
public class AiPlayer {
	/**
	 * Planned GameMoves in the order they are to be played, filled by applyPath or playOut.
	 */
	private Vector moves;
	/**
	 * Capacity is 256 nodes, and every expansion loop stops once getNodeCount reaches that limit.
	 */
	private NodeTree tree;
	/**
	 * Number of nodes currently marked as candidate endings, raised by addChild and lowered by
	 * unmark.
	 */
	private int expandCount;
	/**
	 * Set when a play would empty a one-card hand; expand stops early and selectBest plays this
	 * node's path without filtering.
	 */
	private TreeNode forcedNode;
	/**
	 * Holds the hand's per-index counts taken when search starts; computeMinCounts compares
	 * against these.
	 */
	public int[] rootCounts = new int[4];
	public int[] minCounts = new int[4];
	public int minCount;
	public int minIndex;
	public int maxE;
	public int maxD;
	public boolean hasBit16;
	public boolean hasBit4;
	public boolean hasSpecial;
	public boolean hasBit1;
	public boolean hasDuplicate;
	public boolean hasFlag;
	public boolean drawDone;
	/**
	 * Indexed by card rank, so it covers ranks 0 to 14; the value is added to a play node's target
	 * index.
	 */
	public static final int[] ORDER_MAP = { 0, 11, 1, 2, 3, 4, 5, 6, 7, 9, 10, 8, 12, 13, 14 };
	public Player2 hand;
	public Card startCard;
	private CardGameEngine game;

	public AiPlayer( Player2 hand, Card startCard, CardGameEngine game ) {
		this.hand = hand;
		this.startCard = startCard;
		this.game = game;
	}

	/**
	 * Creates the moves list and a fresh tree, so it must run before search or playOut adds moves.
	 */
	public void reset() {
		moves = new Vector();
		tree = new NodeTree( 256 );
		expandCount = 0;
		minCount = 0;
		minCount = 0;
		maxE = 0;
		hasBit16 = false;
		hasBit4 = false;
		hasSpecial = false;
		hasBit1 = false;
		hasDuplicate = false;
		hasFlag = false;
		maxD = 0;
		// The draw branch of expand runs only when the engine's mayDraw is set, because drawDone
		// starts as its negation.
		drawDone = !CardGameEngine.instance.mayDraw;
	}

	public void restart() {
		this.reset();
		this.search();
	}

	/**
	 * Picks one move without searching. In states 0, 2, 4, 5 and 7 it plays the first playable
	 * card, and if none is playable it falls back to type 3 in state 2, to hasWinningPlay's choice
	 * in state 0, and to type 2 otherwise. States 1 and 3 get a random colour from 0 to 3, and
	 * state 6 gets type 3. Any other state leaves type 0 with argument 0.
	 */
	public GameMove chooseAction() {
		int type, color;
		type = 0;
		color = 0;
		if ( this.game.pendingAction == 0 || this.game.pendingAction == 2 || this.game.pendingAction == 4 || this.game.pendingAction == 5 || this.game.pendingAction == 7 ) {
			color = this.firstPlayableIndex();
			if ( color != -1 ) {
				type = 0;
			} else {
				if ( this.game.pendingAction == 2 ) type = 3;
				else if ( this.game.pendingAction == 0 ) {
					if ( this.hasWinningPlay() ) type = 2;
					else type = 3;
				} else type = 2;
			}
		} else if ( this.game.pendingAction == 1 || this.game.pendingAction == 3 ) {
			color = CardDeck.nextRandom() % 4;
			type = 1;
		} else if ( this.game.pendingAction == 6 ) {
			type = 3;
		}
		GameMove move = new GameMove( type, color );
		return move;
	}

	/**
	 * Adds a move node under parent. moveType and moveArg become the GameMove type and argument,
	 * flags the flag bits, depth (the number of chained plays) the cost, suit and rank those of
	 * the played card. marked marks the node as a candidate leaf and counts it in expandCount.
	 */
	public TreeNode addChild( TreeNode parent, int moveType, int moveArg, int flags, int depth, int[] counts, boolean marked, int suit, int rank ) {
		int v = 0;
		MoveNode node = new MoveNode();
		node.setNodeFirst( moveType );
		node.setNodeSecond( moveArg );
		node.setFlags( flags );
		node.setCost( depth );
		node.setSuit( suit );
		node.setRank( rank );
		if ( marked ) {
			++this.expandCount;
			node.setVisited( true );
		} else {
			node.setVisited( false );
		}
		node.setCellValues( counts );
		// Only card plays add to the target index. ORDER_MAP turns the rank into a score,
		// so the rank must be 0 to 14. Example: a parent total of 3 plus a rank-1 play gives 3 + 11
		// = 14.
		if ( moveType == 0 ) v = AiPlayer.ORDER_MAP[node.getRank()];
		if ( parent == this.tree.getRoot() ) {
			node.setTargetIndex( v );
		} else {
			MoveNode data = (MoveNode) parent.getData();
			node.setTargetIndex( data.getTargetIndex() + v );
			// Bits 4 and 8 pass from parent to child only when both have the same suit.
			// Bit 2 always passes down.
			if ( ( data.getFlags() & 4 ) == 4 && data.getSuit() == node.getSuit() ) node.setFlags( node.getFlags() | 4 );
			if ( ( data.getFlags() & 8 ) == 8 && data.getSuit() == node.getSuit() ) node.setFlags( node.getFlags() | 8 );
			if ( ( data.getFlags() & 2 ) == 2 ) node.setFlags( node.getFlags() | 2 );
		}
		TreeNode child = this.tree.addNode( parent, node );
		return child;
	}

	/**
	 * freq counts the plays chained so far and becomes each new node's cost; prev is the suit
	 * carried to non-play nodes. Every move is applied to the engine and undone before the next
	 * sibling is tried, so the engine state at entry is the state each sibling starts from.
	 */
	public void expand( TreeNode parent, int freq, int prev ) {
		int type;
		int result;
		int i = 0;
		boolean v = false;
		if ( this.tree.getNodeCount() == 256 || this.forcedNode != null ) return;
		if ( this.game.pendingAction == 0 || this.game.pendingAction == 2 || this.game.pendingAction == 4 ) {
			boolean dup = false;
			int[] counts = new int[5];
			int[] wildIndices = new int[6];
			int wildCount = 0;
			int numCards = this.hand.getHandSize();
			for ( i = 0; i < numCards; ++i ) {
				int suit, number;
				number = this.hand.getCardAt( i ).rank;
				suit = this.hand.getCardAt( i ).suit;
				if ( CardGameEngine.instance.canPlayCard( i ) ) {
					// The counts are taken before the card is applied, so the node records the
					// hand as it was just before this play.
					counts = this.hand.getCounts();
					// Cards whose rank equals Card.RANK_WILD or 13 are set aside in wildIndices and tried
					// after the other playable cards.
					if ( number == Card.RANK_WILD || number == 13 ) {
						wildIndices[wildCount] = i;
						++wildCount;
					} else {
						type = 0;
						if ( this.canSafelyPlay( suit ) ) {
							this.hasSpecial = true;
							type |= 8;
						} else if ( this.canPlayAnywhere( suit ) ) {
							type |= 4;
						}
						if ( this.hand.isLocked( this.hand.getCardAt( i ), i ) ) {
							type |= 16;
						}
						dup = true;
						// A result of 2 means the same turn goes on, so the node stays unmarked
						// and the search continues below it. Any other result ends the sequence
						// here and marks the node.
						result = CardGameEngine.instance.applyMove( new GameMove( 0, i ), false, false );
						TreeNode child = this.addChild( parent, 0, i, type, freq + 1, counts, result != 2, suit, number );
						// Playing the only card left in the hand ends the search at once.
						if ( numCards == 1 ) this.forcedNode = child;
						if ( result == 2 ) this.expand( child, freq + 1, suit );
						CardGameEngine.instance.undoMove();
						if ( this.tree.getNodeCount() == 256 || this.forcedNode != null ) {
							return;
						}
					}
				}
			}
			for ( int wild = 0; wild < wildCount; ++wild ) {
				i = wildIndices[wild];
				type = 0;
				// Flag 2 records that a wild was tried while a non-wild card was also playable;
				// pruneBit2 later drops such nodes.
				if ( dup ) {
					type |= 2;
				}
				int number = this.hand.getCardAt( i ).rank;
				int suit = this.hand.getCardAt( i ).suit;
				counts = this.hand.getCounts();
				if ( this.hand.isLocked( this.hand.getCardAt( i ), i ) ) {
					type |= 16;
				}
				v = true;
				if ( dup ) {
					this.hasDuplicate = true;
				}
				result = CardGameEngine.instance.applyMove( new GameMove( 0, i ), false, false );
				TreeNode child = this.addChild( parent, 0, i, type, freq + 1, counts, result != 2, suit, number );
				if ( numCards == 1 ) this.forcedNode = child;
				if ( result == 2 ) this.expand( child, freq + 1, suit );
				CardGameEngine.instance.undoMove();
				if ( this.tree.getNodeCount() == 256 || this.forcedNode != null ) {
					return;
				}
			}
			// From here v is true when at least one card was playable, and only then are the
			// pending-draw chains skipped.
			if ( !v && !dup ) v = false;
			else v = true;
		}
		// Adds one child for each of the four colours. Each child carries the colour as both its
		// argument and its suit, and freq is not raised because no card is played.
		if ( this.game.pendingAction == 1 || this.game.pendingAction == 3 ) {
			int[] counts = new int[4];
			counts = this.hand.getCounts();
			for ( i = 0; i < 4; ++i ) {
				type = 0;
				if ( this.canSafelyPlay( i ) ) {
					this.hasSpecial = true;
					type |= 8;
				} else if ( this.canPlayAnywhere( i ) ) {
					type |= 4;
				}
				result = CardGameEngine.instance.applyMove( new GameMove( 1, i ), false, false );
				TreeNode child = this.addChild( parent, 1, i, type, freq, counts, result != 2, i, 14 );
				if ( result == 2 ) this.expand( child, freq, i );
				CardGameEngine.instance.undoMove();
				if ( this.tree.getNodeCount() == 256 ) {
					return;
				}
			}
		}
		// drawDone is set while the draw subtree is expanded and cleared afterwards, so each path
		// below this node holds at most one voluntary draw.
		if ( CardGameEngine.instance.canDraw() && !this.drawDone ) {
			int[] counts = new int[4];
			if ( this.game.pendingAction == 0 ) {
				System.out.println( "VAIDRAW " + this.hand.toString() + " d " + this.drawDone );
				CardGameEngine.instance.applyMove( new GameMove( 2, 0 ), false, false );
				// The draw node is always marked, and expansion continues below it with the engine
				// in its after-draw state.
				TreeNode child = this.addChild( parent, 2, i, 0, freq, counts, true, prev, 14 );
				Integer last = (Integer) this.hand.undoStack.elementAt( this.hand.undoStack.size() - 1 );
				System.out.println( "drawou " + this.hand.toString() );
				this.drawDone = true;
				this.expand( child, freq, prev );
				this.hand.undoStack.removeElement( last );
				this.hand.undoStack.push( last );
				System.out.println( "depois " + this.hand.toString() );
				CardGameEngine.instance.undoMove();
				System.out.println( "undoado " + this.hand.toString() );
				this.drawDone = false;
				if ( this.tree.getNodeCount() == 256 ) {
					return;
				}
			}
			if ( ( this.game.pendingAction == 4 || this.game.pendingAction == 7 ) && !v ) {
				TreeNode child = parent;
				// Builds a chain of pendingDraws draw nodes without applying them, and marks only
				// the last one; for example, 2 pending draws add two nodes and mark the second.
				for ( int remaining = CardGameEngine.instance.pendingDraws; remaining > 0; --remaining ) {
					child = this.addChild( child, 2, i, 0, freq, counts, remaining == 1, prev, 14 );
					if ( this.tree.getNodeCount() == 256 ) {
						return;
					}
				}
			}
			// This draw node is marked but never expanded, so it ends its sequence.
			if ( this.game.pendingAction == 2 ) {
				CardGameEngine.instance.applyMove( new GameMove( 2, 0 ), false, false );
				this.addChild( parent, 2, i, 0, freq, counts, true, prev, 14 );
				CardGameEngine.instance.undoMove();
				if ( this.tree.getNodeCount() == 256 ) {
					return;
				}
			}
		}
		if ( CardGameEngine.instance.canPass() ) {
			int[] counts = new int[4];
			type = 0;
			result = CardGameEngine.instance.applyMove( new GameMove( 3, i ), false, false );
			TreeNode child = this.addChild( parent, 3, i, type, freq, counts, result != 2, prev, 14 );
			if ( result == 2 ) this.expand( child, freq, prev );
			CardGameEngine.instance.undoMove();
			if ( this.tree.getNodeCount() == 256 ) {
				return;
			}
		}
	}

	/**
	 * Returns -1 when no card in the hand is playable, which chooseAction treats as a cue to draw
	 * or pass.
	 */
	public int firstPlayableIndex() {
		for ( int i = 0; i < this.hand.getHandSize(); ++i ) {
			if ( CardGameEngine.instance.canPlayCard( i ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears the per-search flags and marks, snapshots rootCounts, and grows a fresh tree from the
	 * root with cost 0 and the start card's suit.
	 */
	public void search() {
		if ( this.hand.getHandSize() >= 14 ) {
			this.playOut();
			return;
		}
		this.expandCount = 0;
		this.forcedNode = null;
		this.hasBit1 = false;
		this.hasDuplicate = false;
		this.hasSpecial = false;
		this.rootCounts = this.hand.getCounts();
		this.tree = new NodeTree( 256 );
		this.expand( this.tree.getRoot(), 0, this.startCard.suit );
		if ( this.tree.getNodeCount() == 256 ) {
			this.playOut();
			return;
		}
		this.selectBest();
		// The filters can clear every mark, which leaves no move to play.
		if ( this.moves.size() == 0 ) this.playOut();
	}

	/**
	 * Records each chosen move and applies it until applyMove returns 3, then undoes one move for
	 * each entry in moves. The engine returns to its starting state only if moves was empty on
	 * entry, which holds on the paths search takes.
	 */
	public void playOut() {
		GameMove move;
		do {
			move = this.chooseAction();
			this.moves.addElement( move );
		} while ( CardGameEngine.instance.applyMove( move, false, false ) != 3 );
		int c = 0;
		while ( c < this.moves.size() ) {
			CardGameEngine.instance.undoMove();
			++c;
		}
	}

	private boolean hasWinningPlay() {
		// Starts true only when drawDone is false. Among the recorded moves, a play of rank
		// Card.RANK_SKIP sets it and a type-2 move clears it, so the last such move decides.
		boolean win = !this.drawDone;
		for ( int i = 0; i < this.moves.size(); ++i ) {
			GameMove move = (GameMove) this.moves.elementAt( i );
			if ( move.type == 0 ) {
				// The played card has left the hand. Only the last play can decide, and nothing but a
				// colour choice follows it, so its card is the top of the pile.
				System.out.println( "VALOR DA CARTA " + this.game.table.peekCard().rank );
				if ( this.game.table.peekCard().rank != Card.RANK_SKIP ) continue;
				win = true;
				continue;
			}
			if ( move.type != 2 ) continue;
			win = false;
		}
		return win;
	}

	/**
	 * Unless a forced node exists, the first draw child of the root has its whole subtree
	 * unmarked, but only when the root has other children. Each filter after that runs only when
	 * its condition holds, and the search stops as soon as a single mark is left.
	 */
	public void selectBest() {
		if ( this.forcedNode != null ) {
			this.applyPath( this.forcedNode );
			return;
		}
		int numChildren = this.tree.getRoot().getChildCount();
		boolean has_draw = false;
		if ( numChildren > 1 ) {
			for ( int i = 0; i < numChildren && !has_draw; ++i ) {
				TreeNode current = this.tree.getRoot().getChild( i );
				if ( ( (MoveNode) current.getData() ).getNodeFirst() != 2 ) continue;
				has_draw = true;
				this.unmarkSubtree( current );
			}
		}
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneSpecialAll();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneBit1All();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneBit2All();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneMinCountAll();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneMaxEAll();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneFlagAll();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneBit4All();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneBit16All();
		if ( this.expandCount == 1 ) {
			this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
			return;
		}
		this.pruneMaxDAll();
		// If the filters cleared every mark, findMarkedChild returns null and applyPath adds no
		// moves; search then falls back to playOut.
		this.applyPath( this.findMarkedChild( this.tree.getRoot() ) );
	}

	/**
	 * Walks parent links from the node up to the root and appends each move, leaf first;
	 * reverseMoves then puts them in play order.
	 */
	public void applyPath( TreeNode node ) {
		if ( node != null ) {
			MoveNode data;
			while ( node != this.tree.getRoot() ) {
				data = (MoveNode) node.getData();
				this.moves.addElement( new GameMove( data.getNodeFirst(), data.getNodeSecond() ) );
				node = node.getParent();
			}
			this.reverseMoves();
		}
	}

	public void reverseMoves() {
		Vector rev = new Vector();
		for ( int c = this.moves.size(); c > 0; --c ) {
			rev.addElement( this.moves.elementAt( c - 1 ) );
		}
		this.moves = rev;
	}

	/**
	 * True when some other player has been seen drawing on the given suit and has at most one card.
	 */
	public boolean canSafelyPlay( int kind ) {
		for ( int player = 0; player < CardGameEngine.instance.players.length; ++player ) {
			if ( CardGameEngine.instance.players[player] == this.hand || CardGameEngine.instance.players[player].getHandSize() > 1 || !CardGameEngine.instance.players[player].hasSuit( kind ) ) continue;
			return true;
		}
		return false;
	}

	/**
	 * True when any other player has been seen drawing on the given suit.
	 */
	public boolean canPlayAnywhere( int kind ) {
		for ( int player = 0; player < CardGameEngine.instance.players.length; ++player ) {
			if ( CardGameEngine.instance.players[player] == this.hand || !CardGameEngine.instance.players[player].hasSuit( kind ) ) continue;
			return true;
		}
		return false;
	}

	/**
	 * Depth-first and pre-order, so a marked node is returned before any marked node beneath it.
	 */
	public TreeNode findMarked( TreeNode start ) {
		if ( ( (MoveNode) start.getData() ).isVisited() ) {
			return start;
		}
		for ( int i = 0; i < start.getChildCount(); ++i ) {
			TreeNode current = this.findMarked( start.getChild( i ) );
			if ( current != null ) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Used here only with the root; it scans the root's children in order and returns the first
	 * marked node found depth first.
	 */
	public TreeNode findMarkedChild( TreeNode start ) {
		for ( int i = 0; i < start.getChildCount(); ++i ) {
			TreeNode result = this.findMarked( this.tree.getRoot().getChild( i ) );
			if ( result != null ) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Lowers each entry of minCounts to the smallest value seen on any marked play node in this
	 * subtree.
	 */
	public void updateMinCounts( TreeNode node ) {
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() && data.getNodeFirst() == 0 ) {
			for ( int i = 0; i < 4; ++i ) {
				if ( data.getCellValue( i ) >= this.minCounts[i] ) continue;
				this.minCounts[i] = data.getCellValue( i );
			}
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.updateMinCounts( node.getChild( i ) );
		}
	}

	/**
	 * minIndex becomes the index whose lowest count is smallest while staying strictly below its
	 * root count. If no index qualifies, minIndex stays 4 and the filter is skipped. Example:
	 * rootCounts {3,2,1,0} with minCounts {2,2,1,0} gives index 0 and count 2, because indices 2
	 * and 3 never drop below their root counts and index 1 does not beat 2.
	 */
	public void computeMinCounts() {
		for ( int i = 0; i < 4; ++i ) {
			this.minCounts[i] = this.rootCounts[i];
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.updateMinCounts( this.tree.getRoot().getChild( i ) );
		}
		this.minCount = 99999;
		this.minIndex = 4;
		for ( int i = 0; i < 4; ++i ) {
			if ( this.minCounts[i] >= this.minCount || this.minCounts[i] >= this.rootCounts[i] ) continue;
			this.minCount = this.minCounts[i];
			this.minIndex = i;
		}
	}

	public void updateMaxD( TreeNode node ) {
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() && data.getNodeFirst() == 0 && data.getTargetIndex() > this.maxD ) {
			this.maxD = data.getTargetIndex();
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.updateMaxD( node.getChild( i ) );
		}
	}

	/**
	 * Starts at -1 so that pruneMaxDAll can tell when no marked play node exists.
	 */
	public void computeMaxD() {
		this.maxD = -1;
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.updateMaxD( this.tree.getRoot().getChild( i ) );
		}
	}

	public void updateMaxE( TreeNode node ) {
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() && data.getCost() > this.maxE ) {
			this.maxE = data.getCost();
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.updateMaxE( node.getChild( i ) );
		}
	}

	/**
	 * maxE becomes the highest cost among marked nodes; pruneMaxEAll skips the filter when this is
	 * 0 or below.
	 */
	public void computeMaxE() {
		this.maxE = -1;
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.updateMaxE( this.tree.getRoot().getChild( i ) );
		}
	}

	/**
	 * Stops descending once a marked node with flag 4 has been found.
	 */
	public void markBit4( TreeNode node ) {
		if ( this.hasBit4 ) {
			return;
		}
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() && ( data.getFlags() & 4 ) == 4 ) {
			this.hasBit4 = true;
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.markBit4( node.getChild( i ) );
		}
	}

	public void computeBit4() {
		this.hasBit4 = false;
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.markBit4( this.tree.getRoot().getChild( i ) );
		}
	}

	public void markBit16( TreeNode node ) {
		if ( this.hasBit16 ) {
			return;
		}
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() && ( data.getFlags() & 0x10 ) == 16 ) {
			this.hasBit16 = true;
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.markBit16( node.getChild( i ) );
		}
	}

	public void computeBit16() {
		this.hasBit16 = false;
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.markBit16( this.tree.getRoot().getChild( i ) );
		}
	}

	public void markFlag( TreeNode node ) {
		if ( this.hasFlag ) {
			return;
		}
		MoveNode data = (MoveNode) node.getData();
		// Looks for a marked colour choice whose colour still has a non-zero count in the node's
		// snapshot.
		if ( data.isVisited() && data.getNodeFirst() == 1 && data.getCellValue( data.getNodeSecond() ) != 0 ) {
			this.hasFlag = true;
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.markFlag( node.getChild( i ) );
		}
	}

	public void computeFlag() {
		this.hasFlag = false;
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.markFlag( this.tree.getRoot().getChild( i ) );
		}
	}

	/**
	 * Unmarks every node that lacks flag 8. The filter runs when any node was given flag 8, even
	 * an unmarked one.
	 */
	public void pruneSpecial( TreeNode node ) {
		int count = node.getChildCount();
		if ( ( ( (MoveNode) node.getData() ).getFlags() & 8 ) != 8 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneSpecial( node.getChild( i ) );
		}
	}

	public void pruneSpecialAll() {
		if ( !this.hasSpecial ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneSpecial( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneBit1( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		if ( ( data.getFlags() & 1 ) == 1 && ( data.getFlags() & 8 ) != 8 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneBit1( node.getChild( i ) );
		}
	}

	public void pruneBit1All() {
		if ( !this.hasBit1 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneBit1( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneFlag( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		// Only colour-choice nodes are affected; plays, draws and passes keep their marks.
		if ( data.getNodeFirst() == 1 && data.getCellValue( data.getNodeSecond() ) == 0 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneFlag( node.getChild( i ) );
		}
	}

	public void pruneFlagAll() {
		this.computeFlag();
		if ( !this.hasFlag ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneFlag( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneBit2( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		if ( ( data.getFlags() & 2 ) == 2 && ( data.getFlags() & 8 ) != 8 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneBit2( node.getChild( i ) );
		}
	}

	public void pruneBit2All() {
		if ( !this.hasDuplicate ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneBit2( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneMinCount( TreeNode node ) {
		MoveNode data = (MoveNode) node.getData();
		// Non-play nodes keep their marks; play nodes survive only if their count at minIndex
		// equals minCount.
		if ( data.getNodeFirst() == 0 && data.getCellValue( this.minIndex ) != this.minCount ) {
			this.unmark( node );
		}
		for ( int i = 0; i < node.getChildCount(); ++i ) {
			this.pruneMinCount( node.getChild( i ) );
		}
	}

	public void pruneMinCountAll() {
		this.computeMinCounts();
		if ( this.minIndex == 4 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneMinCount( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneMaxE( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		// Unmarks every node whose chain length differs from the longest one, including non-play
		// nodes.
		if ( data.getCost() != this.maxE ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneMaxE( node.getChild( i ) );
		}
	}

	public void pruneMaxEAll() {
		this.computeMaxE();
		if ( this.maxE <= 0 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneMaxE( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneBit4( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		if ( ( data.getFlags() & 4 ) != 4 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneBit4( node.getChild( i ) );
		}
	}

	public void pruneBit4All() {
		this.computeBit4();
		if ( !this.hasBit4 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneBit4( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneBit16( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		if ( ( data.getFlags() & 0x10 ) != 16 ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneBit16( node.getChild( i ) );
		}
	}

	public void pruneBit16All() {
		this.computeBit16();
		if ( !this.hasBit16 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneBit16( this.tree.getRoot().getChild( i ) );
		}
	}

	public void pruneMaxD( TreeNode node ) {
		int count = node.getChildCount();
		MoveNode data = (MoveNode) node.getData();
		// Keeps only nodes that reach the highest target index, so ties survive and
		// findMarkedChild settles them by tree order.
		if ( data.getTargetIndex() < this.maxD ) {
			this.unmark( node );
		}
		for ( int i = 0; i < count; ++i ) {
			this.pruneMaxD( node.getChild( i ) );
		}
	}

	public void pruneMaxDAll() {
		this.computeMaxD();
		if ( this.maxD == -1 ) {
			return;
		}
		for ( int i = 0; i < this.tree.getRoot().getChildCount(); ++i ) {
			this.pruneMaxD( this.tree.getRoot().getChild( i ) );
		}
	}

	/**
	 * Lowers expandCount only for nodes that were marked, so the count stays equal to the number
	 * of marked nodes.
	 */
	public void unmark( TreeNode node ) {
		MoveNode data = (MoveNode) node.getData();
		if ( data.isVisited() ) {
			data.setVisited( false );
			--this.expandCount;
		}
	}

	public int moveCount() {
		return this.moves.size();
	}

	public GameMove moveAt( int i ) {
		return (GameMove) this.moves.elementAt( i );
	}

	/**
	 * The child count is read first, and the node and every node beneath it are unmarked.
	 */
	public void unmarkSubtree( TreeNode start ) {
		int count = start.getChildCount();
		this.unmark( start );
		for ( int i = 0; i < count; ++i ) {
			this.unmarkSubtree( start.getChild( i ) );
		}
	}
}
