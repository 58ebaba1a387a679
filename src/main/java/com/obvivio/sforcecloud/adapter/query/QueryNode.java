/*
 * A node in a tree of table queries. Each node wraps a table cursor, possibly reached through a
 * foreign key relation, and holds nested QueryNodes for related tables. build picks the needed
 * columns, merges filters into this node's condition, and then recurses. Column lookups use one
 * flat index space: this node's own columns come first, then each nested node's columns in list
 * order. clone deep-copies the nested nodes, the condition and the schema ref.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.CloudTableCursor;
import com.obvivio.sforcecloud.sql.ColumnSource;
import com.obvivio.sforcecloud.sql.SqlColumn;
import com.obvivio.sforcecloud.sql.TableRefNode;

import java.util.ArrayList;

public class QueryNode extends QueryNode2 {
	static String revision = "$Revision: #2 $";

	/**
	 * Relation through which this node was reached; when it is null, build excludes no foreign key
	 * column.
	 */
	private final ForeignKeyRelation metadata;

	/**
	 * Nested nodes for related tables, separate from the ColumnQuery children reached through
	 * getChild and childCount.
	 */
	private final ArrayList<QueryNode> children2 = new ArrayList<QueryNode>( );

	private SchemaRef schemaRef;

	public boolean sorted;

	public boolean grouped;

	public QueryNode( CloudTableCursor context, ForeignKeyRelation metadata ) {
		super( context );
		this.metadata = metadata;
	}

	/**
	 * Deep-copies the nested nodes, the condition and the schema ref, so the copy can be built or
	 * filtered without touching the original; the relation object is shared.
	 */
	private QueryNode( QueryNode that ) {
		super( that );
		this.metadata = that.metadata;

		for ( int i = 0; i < that.children2.size( ); i++ ) {
			QueryNode child = that.children2.get( i );
			children2.add( child.clone( ) );
		}

		if ( that.condition != null )
			this.condition = that.condition.clone( );

		if ( that.schemaRef != null )
			this.schemaRef = that.schemaRef.clone( );
	}

	@Override
	public QueryNode clone( ) {
		return new QueryNode( this );
	}

	/**
	 * The same list is passed to nextMatching on every pass, so the loop ends only once it returns
	 * null. Each source it returns becomes a child node with that source's cursor and relation.
	 */
	public void addFromList( ArrayList<ColumnSource> list ) {
		for ( ColumnSource source = ColumnSource.nextMatching( list, context,
				true ); source != null; source = ColumnSource.nextMatching(
				list, context, true ) ) {
			QueryNode child = new QueryNode( source.cursor, source.relation );

			children2.add( child );
		}
	} // addFromList

	public void addChild( QueryNode node ) {
		children2.add( node );
	}

	public QueryNode getChild2( int index ) {
		return children2.get( index );
	}

	public int getChildCount( ) {
		return children2.size( );
	}

	/**
	 * Examine each column used in the context for this node, as well as any
	 * child context. Collect all local column filters (recursively)
	 * 
	 * @throws AdapterException
	 */

	public void build( ) throws AdapterException {
		// Determine which columns are used in the query

		int nColumns = table.getColumnCount( );
		ColumnMapping localColumn = null;

		if ( metadata != null )
			localColumn = metadata.getForeignKeyColumn( );

		for ( int i = 0; i < nColumns; i++ ) {
			ColumnMapping column = table.getColumn( i );

			// Key columns are always added; any other column is added only when the cursor marks
			// it used, and the foreign key column of this node's relation is always left out.
			if ( column.isPrimaryKey( )
					|| column.getPrimaryKeyOrdinal( ) != -1 ) {
				addColumn( column );
			} else if ( localColumn != column
					&& ( (TableRefNode) context ).usedColumns[i] == true )
				addColumn( column );
		}

		// When the mapper supports the feature for this table, each ColumnQuery child's condition
		// is ORed into the context query; otherwise each child is resolved against this node
		// instead.
		boolean allowQualified = table.getMapper( ).supportsFeature( table );
		QueryExpr query = context.getQuery( );

		for ( int i = 0; i < this.childCount( ); i++ ) {
			ColumnQuery child = this.getChild( i );

			if ( allowQualified )
				query = QueryExpr.combineOr( query,
						child.buildCondition( this ) );
			else
				child.resolve( this );
		}

		setCondition( query );

		// Nested nodes build after this node's condition is set, depth first.
		for ( int i = 0; i < children2.size( ); i++ )
			children2.get( i ).build( );
	} // build

	public void setRef( SchemaRef ref ) {
		schemaRef = ref;
	}

	public SchemaRef getRef( ) {
		return schemaRef;
	}

	public boolean hasMetadata( ) {
		return metadata != null;
	}

	public ForeignKeyRelation getMetadata( ) {
		return metadata;
	}

	/**
	 * Counts the whole subtree: this node's totalColumnCount plus each nested node's count, taken
	 * recursively.
	 */
	public int getColumnCount( ) {
		int columnCount = totalColumnCount( );

		for ( int i = 0; i < children2.size( ); i++ )
			columnCount += children2.get( i ).getColumnCount( );

		return columnCount;
	}

	@Override
	public int findColumnIndex( String schemaName, String tableName,
			String columnName ) {
		int index = super.findColumnIndex( schemaName, tableName, columnName );

		if ( index != -1 )
			return index;

		// For example, with 3 own columns and a first child spanning 2, a match at the second
		// child's index 1 returns 1 + 3 + 2 = 6.
		int columnCount = totalColumnCount( );

		for ( int i = 0; i < children2.size( ); i++ ) {
			QueryNode child = children2.get( i );
			index = child.findColumnIndex( schemaName, tableName, columnName );

			if ( index != -1 )
				return index + columnCount;

			// Fallback, tried only when the column is not found in that child: if the child
			// matches the table and the name is the child relation's foreign key column, the
			// result is this node's index for the relation's primary key column name.
			if ( child.getContext( )
					.findContext( schemaName, tableName ) != null ) {
				ForeignKeyRelation metadata = child.getMetadata( );

				if ( columnName
						.equals( metadata.getForeignKeyColumn( ).getName( ) ) )
					return super.findColumnIndex( null, null,
							metadata.getPrimaryKeyColumn( ).getName( ) );
			}

			// Skips past the whole child subtree before trying the next child.
			columnCount += child.getColumnCount( );
		}

		return -1;
	} // findColumnIndex

	@Override
	public CloudTableCursor findContext( String schemaName, String tableName ) {
		CloudTableCursor crsr = super.findContext( schemaName, tableName );

		if ( crsr != null )
			return crsr;

		for ( int i = 0; i < children2.size( ); i++ ) {
			crsr = children2.get( i ).findContext( schemaName, tableName );

			if ( crsr != null )
				return crsr;
		}

		return null;
	}

	/**
	 * With 3 own columns and children spanning 2 and 4, index 4 maps to the first child's index 1,
	 * index 6 maps to the second child's index 1, and index 9 returns null.
	 */
	@Override
	public SqlColumn getSqlColumn( int index ) {
		int columnIndex = totalColumnCount( );

		if ( index < columnIndex )
			return super.getSqlColumn( index );

		index -= columnIndex;

		for ( int i = 0; i < children2.size( ); i++ ) {
			QueryNode child = children2.get( i );

			columnIndex = child.getColumnCount( );

			if ( index < columnIndex )
				return child.getSqlColumn( index );

			index -= columnIndex;
		}

		return null;
	} // getSqlColumn

	@Override
	public void collectContexts( ArrayList<CloudTableCursor> contexts ) {
		super.collectContexts( contexts );

		for ( int i = 0; i < children2.size( ); i++ )
			children2.get( i ).collectContexts( contexts );
	} // collectContexts

	/**
	 * Reports the condition's cost as the count, or 0 when there is no condition.
	 */
	public int getFilterCount( ) {
		if ( condition == null )
			return 0;
		else
			return condition.cost( );
	}

	@Override
	public boolean isRequired( int position ) {
		// Positions below columnCount are decided by a flag on the local column; later positions
		// are passed to the superclass.
		if ( position < columnCount( ) )
			return getColumn( position )
					.hasFlag( 30 );
		else
			return super.isRequired( position );
	}

	/**
	 * valueSet.index is a position in this node's flat column space, and indexes past the local
	 * columns are walked across the ColumnQuery children by totalColumnCount. With 4 local columns
	 * and children of 3 and 5 columns, index 9 gives i = 5, then 2 after skipping the first child,
	 * so the second child's valueAt receives 2.
	 */
	public void addCondition( ValueSet valueSet ) throws AdapterException {
		ArrayAccessorExpr condition = null;
		final int index = valueSet.index;

		if ( index >= this.columnCount( ) ) {
			// Child context

			int i = index - this.columnCount( );

			for ( int query = 0; query < this.childCount( ); query++ ) {
				ColumnQuery child = this.getChild( query );
				int childColumnCount = child.totalColumnCount( );

				if ( i < childColumnCount ) {
					condition = child.valueAt( valueSet, i );
					break;
				}

				i -= childColumnCount;
			}
		} else {
			// Local column

			ColumnMapping column = this.getColumn( index );
			condition = new ArrayAccessorExpr( new ColumnExpr( column ),
					valueSet );
		}

		// If no child covers the index, condition stays null and combineOr keeps the existing
		// condition as it was; otherwise the new filter is ORed in, and an existing OR node grows
		// in place.
		this.condition = QueryExpr.combineOr( this.condition, condition );
	}
}
