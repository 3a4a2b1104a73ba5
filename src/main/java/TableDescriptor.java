/**
 * A table is records baseId, baseId + 1, ... in store storeIndex, counted up to the first empty
 * one.
 */
public final class TableDescriptor
{
	public String name;        // nombre mostrado al actualizar
	public int    baseId;      // primer record id de la tabla
	public int    storeIndex;  // record store que la guarda
	public int    recordSize;  // tamaño máximo de un record
	public int    rowSize;     // tamaño de una fila dentro del record

	public TableDescriptor(String name, int baseId, int storeIndex, int recordSize, int rowSize)
	{
		this.name = name;
		this.baseId = baseId;
		this.storeIndex = storeIndex;
		this.recordSize = recordSize;
		this.rowSize = rowSize;
	}
}
