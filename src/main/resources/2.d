A ledge with a long drop.
#0 Press 1: it lets a rope down the ledge.
