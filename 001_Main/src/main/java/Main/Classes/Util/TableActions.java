/*
 * Holds one table action, its action name, involved field list, database table name and show flag,
 * set once by the constructor and read through the iTableActions getters.
 */
package Main.Classes.Util;

import Main.Interfaces.iTableActions;

public class TableActions implements iTableActions {

      String Action;
      String Fields;
      String Table;
      boolean showFlag = true;
      public TableActions(String Action,
              String InvolvedFields,
              String RealDBTable, boolean showFlag) {
          this.Action = Action;
          this.Fields = InvolvedFields;
          this.Table = RealDBTable;
          this.showFlag = showFlag;

      }
      @Override
      public String getAction() { return Action; }
      @Override
      public String getInvolvedFields() { return Fields;}
      @Override
      public String getProcessedTable() { return Table;}
      @Override
      public boolean getShowFlag() { return showFlag;}

  }
