Soft ground lies under the grass.
#4 Press 5: it digs down until it meets rock.
