/*
 * Represents a referenced parent table as a result set with no rows of its own. It also serves as
 * a row error source that carries the child-to-parent relationship from the query's metadata. Row
 * access is closed off, and the two append methods write the parent entity's name around the
 * inherited row rendering.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowErrorSource;
import com.obvivio.sforcecloud.adapter.metadata.ParentRelationship;
import com.obvivio.sforcecloud.adapter.query.ColumnQuery;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * Handles referenced table data.
 */
public class ReferenceResultSet
    extends BaseResultSet
    implements RowErrorSource
{
    static String revision = "$Revision: #1 $";
    private ParentRelationship metadata;

    /**
     * True only when the inherited column count and batch size are both zero, computed once in the
     * constructor.
     */
    final boolean empty;

    ReferenceResultSet( SforceAdapter adapter, ColumnQuery query )
    {
        super( adapter, query );
        metadata = query.getMetadata().getChildToParent();
        empty = this.getColumnCount() == 0 && this.getBatchSize() == 0;
    }
    
    /**
     * No row can be fetched: every index throws IndexOutOfBoundsException, in line with a row
     * count of zero.
     */
    public RowCursor getCursor( int row )
        throws AdapterException
    {
        throw new IndexOutOfBoundsException();
    }

    public int getRowCount()
    {
        return 0;
    }
    
    /**
     * As a RowErrorSource, it reports the parent relationship.
     */
    public ParentRelationship getError()
    {
        return metadata;
    }
    
    /**
     * Writes "(REFERENCE:", the parent entity's name, the output of the inherited appendRow, and
     * ")". appendReferenceAlt differs only in using appendRowValues.
     */
    final void appendReference( StringBuilder buffer )
    {
        buffer.append( "(REFERENCE:" );
        buffer.append( metadata.getParentEntity().getName() );
        appendRow( buffer );
        buffer.append( ")" );
    }
    
    final void appendReferenceAlt( StringBuilder buffer )
    {
        buffer.append( "(REFERENCE:" );
        buffer.append( metadata.getParentEntity().getName() );
        appendRowValues( buffer );
        buffer.append( ")" );
    }
}
