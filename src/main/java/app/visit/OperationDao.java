/*
 * Table access for Operation rows; it adds nothing to what DatabaseHelper.TableAccess provides.
 */
package app.visit;

import app.database.Database;
import app.database.DatabaseHelper;
import app.sqlite.OpenHelper;

public class OperationDao extends DatabaseHelper.TableAccess<Operation>
{
    public OperationDao(OpenHelper openHelper, Database.TableInfo table)
    {
        super(openHelper, table);
    }
}
