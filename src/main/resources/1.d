A pit lies ahead. Select a squirrel with 5.
#1 Press 2: it builds a bridge over the drop.
